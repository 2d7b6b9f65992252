/*
 * A commonmark image node that can also be marked as a video, which ImageVisitor reads to request
 * a play button overlay.
 */
package im.crisp.client.internal.image;

import org.commonmark.node.Image;

public final class VideoImage extends Image {

  /**
   * Stays false for the constructors that take no flag.
   */
  private boolean video;

  public VideoImage() {}

  public VideoImage(String destination, String title) {
    super(destination, title);
  }

  public VideoImage(String destination, String title, boolean video) {
    super(destination, title);
    this.video = video;
  }

  boolean isVideo() {
    return video;
  }

  @Override
  protected String toStringAttributes() {
    return super.toStringAttributes() + ", isVideo=" + video;
  }
}
