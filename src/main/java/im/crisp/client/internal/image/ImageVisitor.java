/*
 * Renders image nodes as spans over their alt text. It records the builder length, renders the
 * children, then writes the destination, the link flag and the video flag into the shared render
 * props. Finally it asks the span factory for the span covering that range.
 */
package im.crisp.client.internal.image;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.image.ImageProps;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;

public class ImageVisitor implements MarkwonVisitor.NodeVisitor<Node> {

  public void visitImage(@NonNull MarkwonVisitor visitor, @NonNull Image image) {
    // The factory is looked up under VideoImage for every image, plain ones included.
    // MarkdownThemePlugin registers one factory under both classes. Without a factory the image
    // falls back to its alt text alone.
    final SpanFactory spanFactory = visitor.configuration().spansFactory().get(VideoImage.class);
    if (spanFactory == null) {
      visitor.visitChildren(image);
      return;
    }

    final int length = visitor.length();
    visitor.visitChildren(image);
    if (length == visitor.length()) {
      // no alt text: insert an object replacement character so the span has text to cover
      visitor.builder().append('\uFFFC');
    }

    final MarkwonConfiguration configuration = visitor.configuration();

    final boolean link = image.getParent() instanceof Link;

    // The configured destination processor may rewrite the raw destination before it reaches the
    // span.
    final String destination =
        configuration.imageDestinationProcessor().process(image.getDestination());

    final RenderProps renderProps = visitor.renderProps();
    ImageProps.DESTINATION.set(renderProps, destination);
    ImageProps.REPLACEMENT_TEXT_IS_LINK.set(renderProps, link);
    // The size is cleared so that a size left in the shared props by earlier rendering is not
    // reused.
    ImageProps.IMAGE_SIZE.set(renderProps, null);
    // A plain Image counts as not a video, and so does a VideoImage built without the flag.
    VideoImageProps.IS_VIDEO.set(
        renderProps, image instanceof VideoImage && ((VideoImage) image).isVideo());

    visitor.setSpans(length, spanFactory.getSpans(configuration, renderProps));
  }

  @Override
  public void visit(@NonNull MarkwonVisitor visitor, @NonNull Node node) {
    // MarkdownThemePlugin registers this visitor only for Image and VideoImage, and the cast
    // relies on that.
    visitImage(visitor, (Image) node);
  }
}
