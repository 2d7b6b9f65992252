/*
 * Builds one foreground color span for rendered markdown.
 */
package im.crisp.client.internal.color;

import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

public final class ColorSpanFactory implements SpanFactory {

  private final int color;

  public ColorSpanFactory(int color) {
    this.color = color;
  }

  @NonNull
  @Override
  public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
    // The COLOR prop wins when it is set. If it is unset, the constructor color is used, so a
    // factory built with 0xFFFF0000 paints red.
    return new ForegroundColorSpan(ColorProps.COLOR.get(props, color));
  }
}
