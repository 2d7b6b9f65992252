/*
 * Shows a loaded avatar image in an image view and leaves the view empty as its placeholder. It
 * fills in the placeholder and display steps that AvatarLoader declares. An optional shimmer
 * layout is passed through to the base class.
 */
package im.crisp.client.internal.avatar;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.internal.loader.AvatarLoader;
import im.crisp.client.internal.widget.DrawableImageView;

public final class ImageAvatarLoader extends AvatarLoader {

  public ImageAvatarLoader(@NonNull AppCompatImageView imageView) {
    super(imageView);
  }

  public ImageAvatarLoader(
      @NonNull AppCompatImageView imageView, @Nullable ShimmerFrameLayout shimmerFrameLayout) {
    super(imageView, shimmerFrameLayout);
  }

  @Override
  protected void showPlaceholder(@NonNull AppCompatImageView imageView) {
    // The placeholder is an empty view, because clearing the drawable removes any avatar shown
    // before.
    imageView.setImageDrawable(null);
  }

  @Override
  protected void showDrawable(
      @NonNull AppCompatImageView imageView, @NonNull Drawable drawable) {
    // A DrawableImageView is given the raw bitmap when the drawable wraps one, and takes
    // setDrawable for any other drawable. A plain image view just receives the drawable.
    if (imageView instanceof DrawableImageView) {
      if (drawable instanceof BitmapDrawable) {
        ((DrawableImageView) imageView).setBitmap(((BitmapDrawable) drawable).getBitmap());
      } else {
        ((DrawableImageView) imageView).setDrawable(drawable);
      }
    } else {
      imageView.setImageDrawable(drawable);
    }
  }
}
