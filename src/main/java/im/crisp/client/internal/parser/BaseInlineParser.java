/*
 * parse resets input and index and rebuilds the BitSet through addSpecialCharacters on every call,
 * so one instance can parse several strings in turn. Subclasses read the shared input from index
 * with peek and match. parse keeps textStart, the start of the pending text run. It flushes that
 * run through parseText whenever a node is accepted and once more at the end, so children are
 * appended in input order.
 */
package im.crisp.client.internal.parser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.commonmark.internal.InlineParserImpl;
import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.InlineParser;
import org.commonmark.parser.InlineParserContext;

import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inline parser for markup of our own. At each special character, subclasses may parse a node
 * from {@link #index}; everything between such nodes is parsed by commonmark's own inline parser.
 */
public abstract class BaseInlineParser implements InlineParser {

    /**
     * Position in the input; parsing a node moves it past the node.
     */
    protected int index;

    private final InlineParserContext context;

    private String input;

    private BitSet specialCharacters;

    protected BaseInlineParser(@NonNull InlineParserContext context) {
        this.context = context;
    }

    @Override
    public void parse(String input, Node block) {
        this.input = input;
        this.index = 0;
        this.specialCharacters = addSpecialCharacters(new BitSet());
        int textStart = 0;
        while (index < input.length()) {
            final int start = index;
            // The BitSet is indexed by the char's value. A subclass that returns a node must have
            // moved index past it; if index stayed at start, the loop would try the same character
            // again.
            final Node node = specialCharacters.get(input.charAt(index)) ? parseInlineNode(block) : null;
            // A failed attempt may leave index anywhere, because the else branch resets it to
            // start + 1.
            if (node != null) {
                parseText(textStart, start, block);
                block.appendChild(node);
                textStart = index;
            } else {
                // What no node was parsed from stays text.
                index = start + 1;
            }
        }
        parseText(textStart, input.length(), block);
    }

    /**
     * Example, for input "a X b" where X is a node. The run "a " starting at 0 is trimmed to "a"
     * and parsed, and its trailing space is appended as Text because the run ends before the input
     * does. The run " b" keeps its leading space as Text because it starts after 0; it ends at the
     * input's end, so nothing trails.
     */
    private void parseText(int start, int end, @NonNull Node block) {
        int from = start;
        int to = end;
        while (from < to && Character.isWhitespace(input.charAt(from))) from++;
        while (to > from && Character.isWhitespace(input.charAt(to - 1))) to--;
        // commonmark trims what it parses; spaces next to a node of ours are kept.
        if (start > 0 && from > start) {
            block.appendChild(new Text(input.substring(start, from)));
        }
        if (from < to) {
            new InlineParserImpl(context).parse(input.substring(from, to), block);
            if (end < input.length() && to < end) {
                block.appendChild(new Text(input.substring(to, end)));
            }
        }
    }

    /**
     * @return The characters at which {@link #parseInlineNode(Node)} is tried.
     */
    @NonNull
    protected BitSet addSpecialCharacters(@NonNull BitSet characters) {
        return characters;
    }

    /**
     * Parses one node at {@link #index}.
     *
     * @return The node, or null when none starts here.
     */
    @Nullable
    protected Node parseInlineNode(@NonNull Node inputNode) {
        return null;
    }

    /**
     * @return The character at {@link #index}, or '\0' at the end.
     */
    protected char peek() {
        return index < input.length() ? input.charAt(index) : '\0';
    }

    /**
     * Matches the pattern at {@link #index} and moves past the match.
     *
     * @return The matched text, or null when the pattern does not match here.
     */
    @Nullable
    protected String match(@NonNull Pattern pattern) {
        // lookingAt anchors the match at index, and under the default anchoring bounds a ^ in the
        // pattern also matches there; index moves only on success.
        final Matcher matcher = pattern.matcher(input).region(index, input.length());
        if (matcher.lookingAt()) {
            index = matcher.end();
            return matcher.group();
        }
        return null;
    }
}
