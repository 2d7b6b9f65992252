/*
 * An asynchronously loaded image drawable that clips itself to a rounded rectangle when drawn.
 * When it is flagged as a video, it draws a centered play button over the image. Nothing is drawn
 * until the loader has delivered a result, and loading and sizing stay with AsyncDrawable.
 */
package im.crisp.client.internal.image;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableLoader;
import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolver;

final class RoundedAsyncDrawable extends AsyncDrawable {

  private final int radius;
  private final boolean videoFlag;
  private final BitmapDrawable playButton;

  public RoundedAsyncDrawable(
      @NonNull String destination,
      @NonNull AsyncDrawableLoader loader,
      @NonNull ImageSizeResolver resolver,
      @Nullable ImageSize imageSize,
      int radius,
      @Nullable Boolean videoFlag,
      @NonNull BitmapDrawable playButton) {
    super(destination, loader, resolver, imageSize);
    this.radius = radius;
    // A null flag from the render props is treated as false.
    this.videoFlag = videoFlag != null && videoFlag;
    this.playButton = playButton;
  }

  @Override
  public void draw(@NonNull Canvas canvas) {
    if (hasResult()) {
      // A new clip path is built from the current bounds on each draw, so the rounding follows any
      // change in size.
      Rect bounds = getBounds();
      Path clipPath = new Path();
      clipPath.addRoundRect(
          new RectF(bounds.left, bounds.top, bounds.width(), bounds.height()),
          radius,
          radius,
          Path.Direction.CW);
      canvas.clipPath(clipPath);
      Drawable result = getResult();
      // For videos the result and the play button are stacked in a layer drawable. CENTER gravity
      // draws the button bitmap at its own size in the middle of the bounds instead of stretching
      // it.
      if (videoFlag) {
        playButton.setGravity(Gravity.CENTER);
        playButton.setBounds(getBounds());
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {result, playButton});
        // Giving the result this drawable's callback lets invalidations from the loaded image
        // reach the host view.
        result.setCallback(getCallback());
        layerDrawable.draw(canvas);
      } else {
        result.draw(canvas);
      }
    }
  }
}
