/*
 * Renders markdown through the Markwon instance that MarkdownRenderer.createMarkwon builds, under
 * Robolectric, and checks the spans it produces for bold, tables, explicit and bare links, colour
 * markup, smileys and image or video embeds. JUnit makes a new instance for each test, so every
 * test gets its own TextView and Markwon built from the Robolectric application. setMarkdown
 * renders into the view, so the movement method, highlight colour and link clicks can be checked.
 * toMarkdown only returns the Spanned. Spans are always read back sorted by start offset, so index
 * 0 is the earliest one in the text.
 */
package im.crisp.client.internal.markdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import im.crisp.client.internal.link.TouchHighlightMovementMethod;
import im.crisp.client.internal.smiley.Smiley;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.spans.LinkSpan;
import io.noties.markwon.core.spans.StrongEmphasisSpan;
import io.noties.markwon.ext.tables.TableRowSpan;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Comparator;

@RunWith(RobolectricTestRunner.class)
public class MarkdownRendererTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final TextView view = new TextView(context);
    private final Markwon markwon = MarkdownRenderer.createMarkwon(context, view, Color.BLACK, Color.BLUE);

    /**
     * The spans of a type, in text order.
     */
    private <T> T[] spans(Spanned text, Class<T> type) {
        // getSpans gives no text order, so the array is sorted by start offset. Arrays.sort on
        // objects is stable, so spans that start at the same offset keep the order getSpans gave
        // them.
        T[] spans = text.getSpans(0, text.length(), type);
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        return spans;
    }

    /**
     * Returns the characters a span covers after rendering, with markup removed; for "**Hi**" the
     * bold span covers "Hi", not the asterisks.
     */
    private String covered(Spanned text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    @Test
    public void rendersMarkdownLinksAndTables() {
        // One paragraph with bold text, an explicit link and a bare URL, then a blank line so the
        // pipe rows parse as a separate table block.
        markwon.setMarkdown(view, "**Hi** see [docs](https://docs.example/a) or https://www.example.com\n\n"
                + "| a | b |\n| --- | --- |\n| 1 | 2 |");
        Spanned text = (Spanned) view.getText();

        assertEquals("Hi", covered(text, spans(text, StrongEmphasisSpan.class)[0]));
        assertTrue(spans(text, TableRowSpan.class).length > 0);
        LinkSpan link = spans(text, LinkSpan.class)[0];
        assertEquals("docs", covered(text, link));
        // The result can hold more than one URLSpan, so the loop ORs over all of them and passes
        // if any carries the bare URL, whatever its position.
        boolean linkified = false;
        for (URLSpan span : spans(text, URLSpan.class)) {
            linkified |= span.getURL().equals("https://www.example.com");
        }
        assertTrue(linkified);
        // setMarkdown is expected to install the custom movement method and clear the highlight
        // colour, so a touched link shows no default highlight.
        assertTrue(view.getMovementMethod() instanceof TouchHighlightMovementMethod);
        assertEquals(Color.TRANSPARENT, view.getHighlightColor());

        // Under Robolectric the click does not open anything; the started intent is recorded, and
        // getNextStartedActivity takes the oldest recorded one.
        link.onClick(view);
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://docs.example/a", opened.getDataString());
    }

    @Test
    public void colorsJustTheMarkedText() {
        // Both colour forms appear: ${color}[#RRGGBB](text) and $[name]text[/color]. The unknown
        // name "notacolor" must stay literal, markup included.
        Spanned text = (Spanned) markwon.toMarkdown("a ${color}[#FF0000](red) b $[blue]sky[/color] c $[notacolor]no[/color]");

        ForegroundColorSpan[] colors = spans(text, ForegroundColorSpan.class);
        assertEquals(2, colors.length);
        assertEquals("red", covered(text, colors[0]));
        // "#FF0000" is expected as 0xFFFF0000: the six hex digits gain a fully opaque alpha byte.
        assertEquals(0xFFFF0000, colors[0].getForegroundColor());
        assertEquals("sky", covered(text, colors[1]));
        assertEquals(Color.BLUE, colors[1].getForegroundColor());
        assertEquals("a red b sky c $[notacolor]no[/color]", text.toString());
    }

    @Test
    public void smileysAreLargeAloneAndSmallInText() {
        // The same smiley is rendered alone and after words, to compare the two drawable sizes.
        Spanned alone = (Spanned) markwon.toMarkdown(":)");
        Spanned inText = (Spanned) markwon.toMarkdown("thanks :)");

        int large = spans(alone, ImageSpan.class)[0].getDrawable().getBounds().width();
        ImageSpan small = spans(inText, ImageSpan.class)[0];
        assertEquals(":)", covered(inText, small));
        // The in-text width must be exactly half the standalone width, using integer division: a
        // width of 64 alone gives 32 in text, and 65 also gives 32.
        assertEquals(large / 2, small.getDrawable().getBounds().width());
    }

    @Test
    public void imagesBecomeRoundedAsyncDrawablesAndVideosGetAPlayButton() throws Exception {
        // Two embeds on one line; only the second destination ends in .mp4.
        Spanned text = (Spanned) markwon.toMarkdown("![shot](https://img.example/a.png) ![clip](https://img.example/b.mp4)");

        AsyncDrawableSpan[] images = spans(text, AsyncDrawableSpan.class);
        assertEquals(2, images.length);
        AsyncDrawable image = images[0].getDrawable();
        // The drawable and resolver classes are checked by simple name, so only the class name is
        // pinned.
        assertEquals("RoundedAsyncDrawable", image.getClass().getSimpleName());
        assertEquals("https://img.example/a.png", image.getDestination());
        assertEquals("ScaledImageSizeResolver", image.getImageSizeResolver().getClass().getSimpleName());
        // Only the .mp4 destination is expected to carry the video flag; the .png one must not.
        assertEquals(false, videoFlag(image));
        assertEquals(true, videoFlag(images[1].getDrawable()));
    }

    /**
     * Reads the private field named videoFlag through reflection. getDeclaredField looks only at
     * the drawable's own runtime class, not its superclasses, so any other drawable class throws
     * NoSuchFieldException. The value comes back boxed, which is why the callers compare it with
     * boxed true and false.
     */
    private static Object videoFlag(AsyncDrawable drawable) throws ReflectiveOperationException {
        java.lang.reflect.Field field = drawable.getClass().getDeclaredField("videoFlag");
        field.setAccessible(true);
        return field.get(drawable);
    }

    @Test
    public void colorMarkupThatDoesNotMatchStaysText() {
        // Each near miss must produce no colour span and must keep its "$": an unclosed tag, a
        // wrong closing tag, a five-digit hex code, a "$" followed by a space, and a bracketed
        // number. The markup string is passed as the assertion message, so a failure names the
        // case that failed.
        for (String markup : new String[]{"$[red]open", "$[red]x[/bold]", "${color}[#12345](short)", "$ 5", "cost $[10]"}) {
            Spanned text = (Spanned) markwon.toMarkdown("a " + markup + " b");
            assertEquals(markup, 0, spans(text, ForegroundColorSpan.class).length);
            assertTrue(markup, text.toString().startsWith("a ") && text.toString().contains("$"));
        }
        // Colour markup sits next to bold text, and two colour forms touch with no space between
        // them ("(x)$[red]"). All markers must disappear and all three colours must still be
        // applied.
        Spanned nested = (Spanned) markwon.toMarkdown("$[green]go[/color] **now** ${color}[#00FF00](x)$[red]y[/color]");
        assertEquals("go now xy", nested.toString());
        assertEquals(3, spans(nested, ForegroundColorSpan.class).length);
    }

    @Test
    public void smileysNeedDelimiters() {
        // The last argument equals the text's length in every call. A smiley directly after a
        // letter, as in "a:)", is expected to give no span.
        assertEquals(0, Smiley.getSmileySpans(context, "a:)", 3).size());
        assertEquals(1, Smiley.getSmileySpans(context, ":) :)", 5).size());
        assertEquals(1, Smiley.getSmileySpans(context, "ok (:) ", 7).size());
        assertEquals(2, Smiley.getSmileySpans(context, "<3 and :D", 9).size());
    }
}
