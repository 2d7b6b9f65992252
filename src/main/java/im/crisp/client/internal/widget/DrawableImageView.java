/*
 * Image view for message media that takes bitmaps as they are and starts any Animatable drawable
 * as soon as it is set.
 */
package im.crisp.client.internal.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view for message images: takes a bitmap, or a drawable that it starts when animated.
 */
public final class DrawableImageView extends AppCompatImageView {

    /**
     * The two-argument constructor is the one layout inflation calls.
     */
    public DrawableImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(@NonNull Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public void setDrawable(@NonNull Drawable drawable) {
        setImageDrawable(drawable);
        // Setting an Animatable drawable does not play it, so start() is what begins the
        // animation.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
