/*
 * Renders markdown with colours chosen by who wrote the message, then sizes the view by what the
 * render produced.
 */
package im.crisp.client.internal.messages;

import android.graphics.Typeface;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.internal.markdown.MarkdownRenderer;
import im.crisp.client.internal.theme.ThemeHelper.ThemeColor;

import io.noties.markwon.ext.tables.TableRowSpan;
import io.noties.markwon.image.AsyncDrawableSpan;

/**
 * Text rendered as markdown.
 */
final class TextHolder extends MessageHolder {

    private final TextView text;

    TextHolder(@NonNull View itemView) {
        super(itemView);
        text = (TextView) content;
    }

    void setText(@NonNull String markdown) {
        final int color = getTextColor();
        // User messages show links in the text colour, operator messages in the theme's 700 shade.
        final int linkColor = fromUser ? color : ThemeColor.getThemeColor().getShade700(context);
        text.setTextColor(color);
        // A renderer is built on each bind with the current colours, so a row that switches author
        // side gets the right ones.
        MarkdownRenderer.createMarkwon(context, text, color, linkColor).setMarkdown(text, markdown);
        // Tables and images take their width from the view's, so their rows span the whole row.
        final Spanned rendered = (Spanned) text.getText();
        final boolean wide = rendered.getSpans(0, rendered.length(), TableRowSpan.class).length > 0
                || rendered.getSpans(0, rendered.length(), AsyncDrawableSpan.class).length > 0;
        // Width is set on every bind, so a recycled row that once held a table shrinks back to
        // wrap its text.
        text.getLayoutParams().width = wide ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        text.requestLayout();
    }

    /**
     * Applies the style, for example Typeface.BOLD, on the default font family.
     */
    void setTextAttributes(int style) {
        text.setTypeface(Typeface.DEFAULT, style);
    }
}
