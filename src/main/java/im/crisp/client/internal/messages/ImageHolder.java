/*
 * Like the animation row, it binds a loader to the image view with the content view as shimmer
 * placeholder, so the layout's content must be a ShimmerFrameLayout; each bind loads the new URL
 * and replaces the click listener.
 */
package im.crisp.client.internal.messages;

import android.view.View;

import androidx.annotation.NonNull;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.R;
import im.crisp.client.internal.avatar.ImageAvatarLoader;
import im.crisp.client.internal.blocks.FileField;

/**
 * An image file, loaded from its URL; a click opens it.
 */
final class ImageHolder extends MessageHolder {

    private final ImageAvatarLoader loader;

    ImageHolder(@NonNull View itemView) {
        super(itemView);
        loader = new ImageAvatarLoader(itemView.findViewById(R.id.crisp_sdk_message_image), (ShimmerFrameLayout) content);
    }

    void setContent(@NonNull FileField file) {
        loader.load(file.getUrl());
        content.setOnClickListener(v -> file.open(context));
    }
}
