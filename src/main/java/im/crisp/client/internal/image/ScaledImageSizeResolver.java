/*
 * Resolves the display size of markdown images, stretching images that have no explicit size to
 * the canvas width.
 */
package im.crisp.client.internal.image;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolverDef;

public final class ScaledImageSizeResolver extends ImageSizeResolverDef {

  @NonNull
  @Override
  protected Rect resolveImageSize(
      @Nullable ImageSize imageSize,
      @NonNull Rect imageBounds,
      int canvasWidth,
      float textSize) {
    int width = imageBounds.width();
    // Only images with no given size that are narrower than the canvas are scaled up, and they
    // keep their aspect ratio. For example, 200x100 on a 600 canvas gives scale 3.0 and a 600x300
    // rect. All other images go through the default resolution.
    if (imageSize == null && width < canvasWidth) {
      float scale = (float) canvasWidth / width;
      int scaledHeight = (int) Math.floor(imageBounds.height() * scale);
      return new Rect(0, 0, canvasWidth, scaledHeight);
    }
    return super.resolveImageSize(imageSize, imageBounds, canvasWidth, textSize);
  }
}
