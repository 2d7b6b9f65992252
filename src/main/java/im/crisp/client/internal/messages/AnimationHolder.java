/*
 * Shows an animation block through an image loader bound to the row's image view and shimmer
 * placeholder; every bind loads the block's URL, replacing what a recycled row showed.
 */
package im.crisp.client.internal.messages;

import android.view.View;

import androidx.annotation.NonNull;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.R;
import im.crisp.client.internal.avatar.ImageAvatarLoader;
import im.crisp.client.internal.blocks.AnimationBlock;

/**
 * An animated image, loaded from its URL.
 */
final class AnimationHolder extends MessageHolder {

    private final ImageAvatarLoader loader;

    AnimationHolder(@NonNull View itemView) {
        super(itemView);
        // The cast means the layout must make the content view a ShimmerFrameLayout, or
        // construction throws.
        loader = new ImageAvatarLoader(itemView.findViewById(R.id.crisp_sdk_message_image), (ShimmerFrameLayout) content);
    }

    void setContent(@NonNull AnimationBlock animation) {
        loader.load(animation.getUrl());
    }
}
