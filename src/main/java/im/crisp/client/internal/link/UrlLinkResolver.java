/*
 * Markwon link resolver that passes each tapped link, with the tapped view's context, to
 * LinkUtils.open.
 */
package im.crisp.client.internal.link;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.util.LinkUtils;

import io.noties.markwon.LinkResolver;

/**
 * {@link LinkResolver} which attempts to open a link.
 */
public final class UrlLinkResolver implements LinkResolver {

    @Override
    public void resolve(@NonNull View view, @NonNull String link) {
        LinkUtils.open(view.getContext(), link);
    }
}
