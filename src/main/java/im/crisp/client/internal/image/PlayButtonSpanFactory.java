/*
 * Creates image spans whose drawable loads asynchronously, clips to 4 dp rounded corners and, for
 * videos, overlays a play button looked up by resource name. Destination, size, video flag and
 * link flag come from the render props that ImageVisitor fills in. The span aligns the image with
 * the bottom of the line.
 */
package im.crisp.client.internal.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import im.crisp.client.internal.util.ResourceUtils;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.image.AsyncDrawableSpan;
import io.noties.markwon.image.ImageProps;
import io.noties.markwon.image.ImageSpanFactory;

public final class PlayButtonSpanFactory extends ImageSpanFactory {

  private final int radius;
  private final BitmapDrawable playButton;

  public PlayButtonSpanFactory(@NonNull Context context) {
    // The corner radius is converted to pixels once for each factory.
    radius = ResourceUtils.dpToPx(context, 4);
    // The id is checked against zero, and playButton stays null in that case. Any resource that is
    // found must be a BitmapDrawable, or the cast throws.
    int playButtonId = ResourceUtils.getDrawableId(context, "crisp_play_button");
    playButton =
        playButtonId != 0
            ? (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), playButtonId, null)
            : null;
  }

  /**
   * DESTINATION is read with require, which fails when it is absent. The link flag defaults to
   * false.
   */
  @NonNull
  @Override
  public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
    // IS_VIDEO may be null, which RoundedAsyncDrawable treats as false.
    return new AsyncDrawableSpan(
        configuration.theme(),
        new RoundedAsyncDrawable(
            ImageProps.DESTINATION.require(props),
            configuration.asyncDrawableLoader(),
            configuration.imageSizeResolver(),
            ImageProps.IMAGE_SIZE.get(props),
            radius,
            VideoImageProps.IS_VIDEO.get(props),
            playButton),
        AsyncDrawableSpan.ALIGN_BOTTOM,
        ImageProps.REPLACEMENT_TEXT_IS_LINK.get(props, false));
  }
}
