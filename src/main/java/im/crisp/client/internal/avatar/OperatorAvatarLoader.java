/*
 * Shows an operator avatar in an image view and uses the bundled header operator avatar drawable
 * as its placeholder. It fills in the placeholder and display steps that AvatarLoader declares. An
 * optional shimmer layout is passed through to the base class.
 */
package im.crisp.client.internal.avatar;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.R;
import im.crisp.client.internal.loader.AvatarLoader;

public final class OperatorAvatarLoader extends AvatarLoader {

  public OperatorAvatarLoader(@NonNull AppCompatImageView imageView) {
    super(imageView);
  }

  public OperatorAvatarLoader(
      @NonNull AppCompatImageView imageView, @Nullable ShimmerFrameLayout shimmerFrameLayout) {
    super(imageView, shimmerFrameLayout);
  }

  @Override
  protected void showPlaceholder(@NonNull AppCompatImageView imageView) {
    // The drawable is loaded with a null theme, so theme attributes inside it are not resolved.
    imageView.setImageDrawable(
        ResourcesCompat.getDrawable(
            imageView.getResources(), R.drawable.crisp_sdk_header_operator_avatar, null));
  }

  @Override
  protected void showDrawable(
      @NonNull AppCompatImageView imageView, @NonNull Drawable drawable) {
    imageView.setImageDrawable(drawable);
  }
}
