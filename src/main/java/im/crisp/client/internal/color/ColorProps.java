/*
 * Non-instantiable holder of the Markwon render prop key for an integer text color.
 */
package im.crisp.client.internal.color;

import io.noties.markwon.Prop;

public abstract class ColorProps {

  private ColorProps() {}

  public static final Prop<Integer> COLOR = Prop.of("color");
}
