/*
 * Holds the render prop key that tells the span factory whether an image is a video.
 */
package im.crisp.client.internal.image;

import io.noties.markwon.Prop;

abstract class VideoImageProps {

  private VideoImageProps() {}

  public static final Prop<Boolean> IS_VIDEO = Prop.of("image-is-video");
}
