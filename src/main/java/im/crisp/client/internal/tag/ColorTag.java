/*
 * Holds the three captured groups of a PATTERN match and turns them into a ColorNode with one Text
 * child. toNode returns null when the closing tag is anything other than "color", or when
 * Color.parseColor throws on the colour.
 */
package im.crisp.client.internal.tag;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.color.ColorNode;

import org.commonmark.node.Text;

import java.util.regex.Pattern;

/**
 * Colour markup in tag form, $[colour]text[/color], where the colour is a name or #RRGGBB.
 */
public final class ColorTag {

    /**
     * Group 1 is the colour, group 2 the text and group 3 the closing tag's name.
     */
    public static final Pattern PATTERN = Pattern.compile("^\\$\\[([#a-zA-Z0-9]+)\\](.+?)\\[/(\\w+)\\]");

    private static final String TAG = "color";

    @NonNull
    private final String colorValue;
    @NonNull
    private final String content;
    @NonNull
    private final String tag;

    public ColorTag(@NonNull String colorValue, @NonNull String content, @NonNull String tag) {
        this.colorValue = colorValue;
        this.content = content;
        this.tag = tag;
    }

    /**
     * @return A node colouring the text, or null when the tag is not "color" or the colour is not
     * one {@link Color#parseColor(String)} knows.
     */
    @Nullable
    public static ColorNode toNode(@NonNull ColorTag colorTag) {
        if (!TAG.equals(colorTag.tag)) {
            return null;
        }
        try {
            final ColorNode node = new ColorNode(Color.parseColor(colorTag.colorValue));
            node.appendChild(new Text(colorTag.content));
            return node;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
