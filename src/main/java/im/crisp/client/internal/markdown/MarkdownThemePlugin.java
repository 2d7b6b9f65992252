/*
 * A Markwon plugin that applies chat colors to links, block quotes and code and scales images to
 * the canvas width. It sends both plain and video images through one visitor and one span factory.
 * Colors are fixed at construction. The context is held weakly and read only when span factories
 * are configured, which is when the play button resource is looked up.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import im.crisp.client.internal.image.PlayButtonSpanFactory;
import im.crisp.client.internal.image.ImageVisitor;
import im.crisp.client.internal.image.ScaledImageSizeResolver;
import im.crisp.client.internal.image.VideoImage;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.core.MarkwonTheme;

import java.lang.ref.WeakReference;

import org.commonmark.node.Image;

public final class MarkdownThemePlugin extends AbstractMarkwonPlugin {

  @ColorInt private final int textColor;
  @ColorInt private final int linkColor;
  @ColorInt private final int backgroundColor;
  /**
   * The reference is weak, so the context must still be alive when configureSpansFactory runs,
   * because the span factory reads resources from it.
   */
  private final WeakReference<Context> contextRef;

  public MarkdownThemePlugin(
      @NonNull Context context, @ColorInt int textColor, @ColorInt int linkColor) {
    this.contextRef = new WeakReference<>(context);
    this.textColor = textColor;
    this.linkColor = linkColor;
    // The background is the text color at alpha 51 (255 * 0.2, truncated) and is shared by block
    // quotes and code. For example, white text gives argb(51, 255, 255, 255).
    this.backgroundColor =
        Color.argb(
            (int) (255 * 0.2), Color.red(textColor), Color.green(textColor), Color.blue(textColor));
  }

  @NonNull
  public static MarkdownThemePlugin createDefault(@NonNull Context context) {
    return new MarkdownThemePlugin(context, Color.WHITE, Color.WHITE);
  }

  @NonNull
  public static MarkdownThemePlugin create(
      @NonNull Context context, @ColorInt int textColor, @ColorInt int linkColor) {
    return new MarkdownThemePlugin(context, textColor, linkColor);
  }

  @Override
  public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
    // A heading break height of 0 removes the rule drawn under headings.
    builder
        .headingBreakHeight(0)
        .linkColor(linkColor)
        .blockQuoteColor(backgroundColor)
        .codeTextColor(textColor)
        .codeBackgroundColor(backgroundColor)
        .codeBlockTextColor(textColor)
        .codeBlockBackgroundColor(backgroundColor);
  }

  @Override
  public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
    builder.imageSizeResolver(new ScaledImageSizeResolver());
  }

  @Override
  public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
    PlayButtonSpanFactory factory = new PlayButtonSpanFactory(contextRef.get());
    // Markwon looks span factories up by the node's exact class, so VideoImage needs its own
    // entry. The same instance is used so both kinds share radius and play button.
    builder.setFactory(Image.class, factory);
    builder.setFactory(VideoImage.class, factory);
  }

  @Override
  public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
    ImageVisitor visitor = new ImageVisitor();
    // Visitors are also matched by exact class, so without the second entry VideoImage nodes would
    // not reach ImageVisitor.
    builder.on(Image.class, visitor);
    builder.on(VideoImage.class, visitor);
  }
}
