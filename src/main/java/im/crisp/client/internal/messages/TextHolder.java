package im.crisp.client.internal.messages;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.internal.markdown.MarkdownRenderer;
import im.crisp.client.internal.theme.ThemeHelper.ThemeColor;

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
        final int linkColor = fromUser ? color : ThemeColor.getThemeColor().getShade700(context);
        text.setTextColor(color);
        MarkdownRenderer.createMarkwon(context, text, color, linkColor).setMarkdown(text, markdown);
    }

    void setTextAttributes(int style) {
        text.setTypeface(Typeface.DEFAULT, style);
    }
}
