/*
 * Registers a commonmark post-processor that runs on each parsed document. It replaces every image
 * whose destination looks like a video file with a VideoImage in the same place, carrying the same
 * destination, title and children.
 */
package im.crisp.client.internal.plugin;

import androidx.annotation.NonNull;

import im.crisp.client.internal.image.VideoImage;

import io.noties.markwon.AbstractMarkwonPlugin;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Image;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * First plugin of the message renderer: an image whose destination is a video file becomes a
 * {@link VideoImage}, which is drawn with a play button.
 */
public final class DefaultPlugin extends AbstractMarkwonPlugin {

    /**
     * Matched against the lowercased destination: a video extension must end the path, optionally
     * followed by a query or fragment. So "clip.MP4?t=3" matches and "clip.mp4.png" does not.
     */
    private static final Pattern VIDEO = Pattern.compile(".*\\.(mp4|m4v|mov|webm|ogv)([?#].*)?");

    @NonNull
    public static DefaultPlugin create() {
        return new DefaultPlugin();
    }

    @Override
    public void configureParser(@NonNull Parser.Builder builder) {
        builder.postProcessor(DefaultPlugin::markVideos);
    }

    private static Node markVideos(Node document) {
        final List<Image> videos = new ArrayList<>();
        document.accept(new AbstractVisitor() {
            @Override
            public void visit(Image image) {
                if (VIDEO.matcher(image.getDestination().toLowerCase(Locale.ROOT)).matches()) {
                    videos.add(image);
                }
            }
        });
        // Replacement happens after the visit, so the tree is not changed while the visitor walks
        // it.
        for (Image image : videos) {
            final VideoImage video = new VideoImage(image.getDestination(), image.getTitle(), true);
            // appendChild unlinks the child from the image, so the loop moves every child and then
            // ends.
            while (image.getFirstChild() != null) {
                video.appendChild(image.getFirstChild());
            }
            image.insertAfter(video);
            image.unlink();
        }
        return document;
    }
}
