/*
 * Rewrites a parsed commonmark tree so that each image whose parent is not a link is wrapped in a
 * new link with the same destination and title. The walk handles children first, then the node
 * itself, then its following siblings through recursion. It returns the node that now stands in
 * the original node's place.
 */
package im.crisp.client.internal.image;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.parser.PostProcessor;

public final class ImageLinkPostProcessor implements PostProcessor {

  private Node linkImage(Node node) {
    Node parent = node.getParent();
    Node next = node.getNext();
    Node prev = node.getPrevious();
    if (!(parent instanceof Link)) {
      Image image = (Image) node;
      String destination = image.getDestination();
      String title = image.getTitle();
      Link link = new Link(destination, title);
      // The link takes the image's slot among its siblings. appendChild then moves the image out
      // of that slot and under the link.
      if (prev != null) {
        prev.insertAfter(link);
      }
      if (next != null) {
        next.insertBefore(link);
      }
      link.appendChild(node);
      // An image that was an only child has no sibling to anchor on. In that case the link is
      // added to the former parent after the image has moved into it.
      if (prev == null && next == null && parent != null) {
        parent.appendChild(link);
      }
      return link;
    }
    return node;
  }

  @Override
  public Node process(Node node) {
    Node child;

    if ((child = node.getFirstChild()) != null) {
      process(child);
    }

    if (node instanceof Image) {
      node = linkImage(node);
    }

    Node next;

    // next is read after wrapping, so the walk continues from the link, whose next sibling is the
    // image's former one.
    if ((next = node.getNext()) != null) {
      process(next);
    }

    return node;
  }
}
