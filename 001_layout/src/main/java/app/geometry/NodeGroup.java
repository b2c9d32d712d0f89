package app.geometry;

import app.core.Cursor;
import app.core.DoublyLinkedList;
import app.routing.Segment;
import app.routing.SegmentMap;

/**
 * A group of segments, whose segments can be connected with the segments
 * of another group.
 */
public class NodeGroup {
  private DoublyLinkedList edges;

  /**
   * Constructor.
   */
  public NodeGroup()  {
    super();
    edges = new DoublyLinkedList();
  }

  /**
   * Constructor.
   * @param s Segment to be added
 */
  public NodeGroup(Segment s) {
    this();
    add(s);
  }

	/**
 * Adds the given Segment to the group.
 * @param sp Segment to be added     */
  public void add(Segment sp) {
    edges.add(sp);
  }

  /**
   * Adds all segments of the given list, as another group's getEdges() returns them.
   */
  public void add(DoublyLinkedList segments) {
    edges.addAll(segments);
  }

  /**
   * Gets the list of the segments in the group.
   */
  public DoublyLinkedList getEdges() {
    return edges;
  }

  /**
   * Gets an iterator for the segments in the group.
   * @return iterator
   */
  public Cursor iterator() {
    return edges.cursor();
}

  /**
   * Gets the first element in the Segment group.
   * @return the first element in the Segment group
   */
  public Segment getFirst() {
    // Reads through a fresh cursor; an empty group has no first segment.
    return (Segment)(iterator().current());
  }

  /**
 * Connects every Segment of the first group with
 * every Segment of the second group with the given information
 * code in the <code>SegmentMap</code>.
 * @param map the segment map
 * @param group1 first Segment group
 * @param group2 second Segment group
 * @param info information code
 */
  public static void connectGroups(SegmentMap map,
					NodeGroup group1,
					NodeGroup group2,
					int info) {

    // Adds one connection per pair, with the group1 segment first, so groups of 2 and 3 give 6
    // calls. Passing the same group twice also pairs each segment with itself.
    Cursor itHead = group1.iterator();
    while (itHead.valid())   {
      Segment sHead = (Segment)(itHead.current());
       Cursor itTail = group2.iterator();
      while (itTail.valid())    {
	map.addConnection(sHead, (Segment)(itTail.current()),info);
	itTail.next();
      }
      itHead.next();
    }
  }

  public String toString() {
    StringBuffer retval = new StringBuffer();

    Cursor it = iterator();
    while (it.valid()) {
      Segment current = (Segment)it.current();

      // Two spaces follow every segment, including the last one.
      retval.append(current.toString() + "  ");
      it.next();
    }

    return retval.toString();
  }

}
