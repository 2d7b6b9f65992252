/*
 * Value holder pairing an ImageSpan with the start and end offsets it covers in the scanned text.
 */
package im.crisp.client.internal.smiley;

import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

public final class SmileySpan {
    private final ImageSpan span;

    private final int start;
    private final int end;

    public SmileySpan(@NonNull ImageSpan span, int start, int end) {
        this.span = span;
        this.start = start;
        this.end = end;
    }

    @NonNull
    public ImageSpan getSpan() {
        return span;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Fixed inclusive-exclusive flags: text inserted at the start joins the span, text inserted at
     * the end does not.
     */
    public int getFlags() {
        return Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
    }
}
