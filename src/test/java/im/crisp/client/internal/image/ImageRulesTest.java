/*
 * Checks the image size resolver and the Markdown post-processor that wraps images in links. The
 * resolver scales narrow images up to the canvas width, keeps wide images within it, and lets an
 * explicit size win. The post-processor wraps each loose image in a Link to the image's own URL
 * and leaves images already inside a link alone.
 */
package im.crisp.client.internal.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import io.noties.markwon.image.ImageSize;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.parser.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

    @Test
    public void narrowImagesScaleToTheCanvasWidth() {
        ScaledImageSizeResolver resolver = new ScaledImageSizeResolver();

        // A 200x100 image on a 600 canvas scales by 3, giving 600x300. A 200x101 image on 500
        // scales by 2.5, and its height of 252.5 ends as 252.
        assertEquals(new Rect(0, 0, 600, 300), resolver.resolveImageSize(null, new Rect(0, 0, 200, 100), 600, 14));
        assertEquals(new Rect(0, 0, 500, 252), resolver.resolveImageSize(null, new Rect(0, 0, 200, 101), 500, 14));
        Rect wide = resolver.resolveImageSize(null, new Rect(0, 0, 1200, 600), 600, 14);
        assertTrue(wide.width() <= 600);
        ImageSize explicit = new ImageSize(new ImageSize.Dimension(50, "px"), new ImageSize.Dimension(20, "px"));
        // An explicit 50px width is used as given, not widened to the canvas.
        assertEquals(50, resolver.resolveImageSize(explicit, new Rect(0, 0, 200, 100), 600, 14).width());
    }

    @Test
    public void postProcessingWrapsLooseImagesInLinks() {
        Parser parser = Parser.builder().postProcessor(new ImageLinkPostProcessor()).build();

        // The document's first child is the paragraph; its first child is the Link that now wraps
        // the Image.
        Node loose = parser.parse("![a](https://img.example/a.png)").getFirstChild().getFirstChild();
        assertTrue(loose instanceof Link);
        assertEquals("https://img.example/a.png", ((Link) loose).getDestination());
        assertTrue(loose.getFirstChild() instanceof Image);

        Paragraph between = (Paragraph) parser.parse("x ![a](u1) y ![b](u2)").getFirstChild();
        int links = 0;
        for (Node n = between.getFirstChild(); n != null; n = n.getNext()) {
            if (n instanceof Link) links++;
        }
        // Each of the two images between text runs gets its own link.
        assertEquals(2, links);

        Node linked = parser.parse("[![a](u1)](https://site.example)").getFirstChild().getFirstChild();
        // An image already inside a link keeps the outer destination and is not wrapped a second
        // time.
        assertEquals("https://site.example", ((Link) linked).getDestination());
        assertTrue(linked.getFirstChild() instanceof Image);
    }
}
