/*
 * Markwon plugin that makes links in rendered text react to touch. One
 * TouchHighlightMovementMethod, tied to the view given to create, is built per plugin and
 * installed on every TextView after its text is set, with the default link highlight color made
 * transparent.
 */
package im.crisp.client.internal.link;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.core.CorePlugin;

/**
 * {@link MarkwonPlugin} to add interactivity to links.
 */
public final class LinkTouchPlugin extends AbstractMarkwonPlugin {

    @NonNull
    public static LinkTouchPlugin create(@NonNull View view) {
        return new LinkTouchPlugin(view);
    }

    @NonNull
    private final TouchHighlightMovementMethod movementMethod;

    private LinkTouchPlugin(@NonNull View view) {
        this.movementMethod = new TouchHighlightMovementMethod(view);
    }

    @Override
    public void configure(@NonNull Registry registry) {
        // Declaring the movement method explicit stops CorePlugin from installing its own one over
        // this one.
        registry.require(CorePlugin.class).hasExplicitMovementMethod(true);
    }

    @Override
    public void afterSetText(@NonNull TextView textView) {
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(movementMethod);
    }
}
