/*
 * Commonmark inline parser that recognises two '$'-prefixed color syntaxes before falling back to
 * the normal inline rules. Making '$' a special character lets the parser stop on it.
 * parseColorNode first tries ColorTag.PATTERN and turns a match into a node via ColorTag.toNode.
 * Only if that pattern matches nothing does it try ColorNode.LINK_PATTERN, building a ColorNode
 * whose color comes from Color.parseColor and whose single child is the content text. Any failure
 * resets the index so the base parser handles the '$' as usual.
 */
package im.crisp.client.internal.markdown2;

import android.graphics.Color;

import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import im.crisp.client.internal.parser.BaseInlineParser;
import im.crisp.client.internal.tag.ColorTag;
import im.crisp.client.internal.color.ColorNode;

import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.InlineParserContext;

final class ColorInlineParser extends BaseInlineParser {

    ColorInlineParser(InlineParserContext context) {
        super(context);
    }

    private Node parseColorNode() {
        final int start = this.index;
        Pattern pattern;

        pattern = ColorTag.PATTERN;
        String input = match(pattern);
        if (input != null) {
            final Matcher matcher = pattern.matcher(input);
            // The matched input is run through the pattern again to read its groups: 1 is the
            // color, 2 the content, 3 the tag.
            if (matcher.find()) {
                final String colorValue = matcher.group(1);
                final String content = matcher.group(2);
                final String tag = matcher.group(3);
                if (colorValue != null && content != null && tag != null) {
                    return ColorTag.toNode(new ColorTag(colorValue, content, tag));
                }
            }
        } else {
            pattern = ColorNode.LINK_PATTERN;
            input = match(pattern);
            if (input != null) {
                final Matcher matcher = pattern.matcher(input);
                if (matcher.find()) {
                    final String color = matcher.group(1);
                    final String content = matcher.group(2);
                    if (color != null && content != null) {
                        try {
                            final int colorValue = Color.parseColor(color);
                            final ColorNode node = new ColorNode(colorValue);
                            node.appendChild(new Text(content));
                            return node;
                        } catch (IllegalArgumentException e) {
                            // invalid color, restore the position below
                        }
                    }
                }
            }
        }
        // Reached on every failed attempt, including a color string Color.parseColor rejects;
        // restoring start gives back whatever the attempts consumed.
        this.index = start;
        return null;
    }

    @Override
    protected BitSet addSpecialCharacters(BitSet characters) {
        final BitSet bitSet = super.addSpecialCharacters(characters);
        bitSet.set('$');
        return bitSet;
    }

    @Override
    protected Node parseInlineNode(Node inputNode) {
        // Only a '$' triggers the color attempt, and a null result from it falls through to the
        // base parser.
        final char c = peek();
        Node node = null;
        if (c == '$') {
            node = parseColorNode();
        }
        if (node == null) {
            node = super.parseInlineNode(inputNode);
        }
        return node;
    }
}
