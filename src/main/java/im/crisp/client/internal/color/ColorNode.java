/*
 * A custom markdown node that carries a packed color int for the text beneath it, together with
 * the pattern for the color token syntax.
 */
package im.crisp.client.internal.color;

import java.util.regex.Pattern;

import org.commonmark.node.CustomNode;

public final class ColorNode extends CustomNode {

  /**
   * Matches, only at the start of input, a token like ${color}[#1a2b3c](text). Group 1 is the
   * six-digit hex color and group 2 is the text up to the first closing parenthesis.
   */
  public static final Pattern LINK_PATTERN =
      Pattern.compile("^\\$\\{color\\}\\[(#[a-fA-F0-9]{6})\\]\\(([^\\)]+)\\)");

  private final int color;

  public ColorNode(int color) {
    super();
    this.color = color;
  }

  public int getColor() {
    return color;
  }

  @Override
  protected String toStringAttributes() {
    return "color=" + color;
  }
}
