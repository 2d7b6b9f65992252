/*
 * Markwon plugin that bundles the chat's markdown features: smiley images over plain text, a '$'
 * color syntax parsed by ColorParserExtension and drawn through ColorSpanFactory, and links opened
 * by UrlLinkResolver. Markwon calls processMarkdown before parsing, and it stores the trimmed
 * message length in the smiley listener. The listener then gets each text run as it is rendered
 * and compares smiley matches against that length to pick large or small images. The create
 * overloads default smileySize to -1 and postProcessing to false.
 */
package im.crisp.client.internal.markdown2;

import android.content.Context;

import androidx.annotation.NonNull;

import im.crisp.client.internal.color.ColorNode;
import im.crisp.client.internal.color.ColorProps;
import im.crisp.client.internal.color.ColorSpanFactory;
import im.crisp.client.internal.link.UrlLinkResolver;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.smiley.SmileySpan;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.SpannableBuilder;
import io.noties.markwon.core.CorePlugin;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import org.commonmark.Extension;
import org.commonmark.parser.Parser;

public final class ChatMarkdownPlugin extends AbstractMarkwonPlugin {

    /**
     * Adds smiley ImageSpans to each piece of plain text as CorePlugin writes it into the builder.
     */
    private static final class SmileyTextListener implements CorePlugin.OnTextAddedListener {

        /**
         * Held weakly so the listener does not keep the context alive; once it is collected, no
         * smileys are added.
         */
        private final WeakReference<Context> contextRef;

        /**
         * Length of the trimmed markdown being rendered, set by processMarkdown; it is 0 until
         * then.
         */
        private int size;

        private SmileyTextListener(@NonNull Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        private void setSize(int size) {
            this.size = size;
        }

        @Override
        public void onTextAdded(@NonNull MarkwonVisitor visitor, @NonNull String text, int start) {
            final SpannableBuilder builder = visitor.builder();
            final Context context = contextRef.get();
            if (context != null) {
                final List<SmileySpan> spans = Smiley.getSmileySpans(context, text, size);
                for (SmileySpan span : spans) {
                    // Smiley offsets are relative to text, so they are shifted by start, where
                    // text begins in the builder; e.g. ":)" added at 10 gives a span from 10 to
                    // 12.
                    builder.setSpan(span.getSpan(), start + span.getStart(), start + span.getEnd(), span.getFlags());
                }
            }
        }
    }

    @NonNull
    public static ChatMarkdownPlugin create(@NonNull Context context) {
        return new ChatMarkdownPlugin(context, -1, false);
    }

    @NonNull
    public static ChatMarkdownPlugin create(@NonNull Context context, int smileySize) {
        return new ChatMarkdownPlugin(context, smileySize, false);
    }

    @NonNull
    public static ChatMarkdownPlugin create(@NonNull Context context, boolean postProcessing) {
        return new ChatMarkdownPlugin(context, -1, postProcessing);
    }

    @NonNull
    public static ChatMarkdownPlugin create(@NonNull Context context, int smileySize, boolean postProcessing) {
        return new ChatMarkdownPlugin(context, smileySize, postProcessing);
    }

    private final SmileyTextListener smileyListener;

    private int smileySize;

    private final boolean postProcessing;

    private ChatMarkdownPlugin(@NonNull Context context, int smileySize, boolean postProcessing) {
        this.smileyListener = new SmileyTextListener(context);
        this.smileySize = smileySize;
        this.postProcessing = postProcessing;
    }

    @Override
    public void configure(@NonNull Registry registry) {
        registry.require(CorePlugin.class, plugin -> plugin.addOnTextAddedListener(smileyListener));
    }

    @Override
    public void configureParser(@NonNull Parser.Builder builder) {
        final Extension extension = ColorParserExtension.create(postProcessing);
        builder.extensions(Collections.singleton(extension));
    }

    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
        builder.linkResolver(new UrlLinkResolver());
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        // The span must cover the text produced by the children, so the builder length is taken
        // before visiting them and used as the span start. The color is put into render props
        // before the span is made so the factory for ColorNode receives it.
        final MarkwonVisitor.NodeVisitor<ColorNode> colorVisitor = (visitor, colorNode) -> {
            final int length = visitor.length();

            visitor.visitChildren(colorNode);

            ColorProps.COLOR.set(visitor.renderProps(), colorNode.getColor());

            visitor.setSpansForNodeOptional(colorNode, length);
        };
        builder.on(ColorNode.class, colorVisitor);
    }

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        final SpanFactory factory = new ColorSpanFactory(smileySize);
        builder.setFactory(ColorNode.class, factory);
    }

    @Override
    public @NonNull String processMarkdown(@NonNull String markdown) {
        final String trimmed = markdown.trim();
        // Only the length is taken from the trimmed text; the markdown itself is passed on
        // untrimmed.
        smileyListener.setSize(trimmed.length());
        return super.processMarkdown(markdown);
    }
}
