/*
 * Stores the state of one path: paired source-side and target-side values (flag, collection, mark
 * and list), an anchor node, a directed flag, an index and a lazily created list of geom segments.
 * Each getter or setter with an isSource parameter reads or writes the source field when it is
 * true and the target field otherwise.
 */
package layout.orthogonal;

import java.util.Collection;

import app.core.Cursor;
import app.core.DoublyLinkedList;
import app.core.ListCell;
import app.core.Node;
import geom.EdgeIterator;
import geom.Segment;
import app.labellayout.Bend;

class PathState {

   private boolean sourceFlag;

   private boolean targetFlag;

   private Collection sourceCollection;

   private Collection targetCollection;

   private boolean sourceMarked;

   private boolean targetMarked;

   private DoublyLinkedList sourceSet;

   private DoublyLinkedList targetSet;

   private Node anchor;

   /**
    * Stays null until addEdge, setEdges or setEdgesFrom supplies a list.
    */
   private DoublyLinkedList edges;

   private boolean directed;

   int index;

   public PathState() {
   }

   public boolean getFlag(boolean isSource) {
      return isSource ? this.sourceFlag : this.targetFlag;
   }

   public Collection getCollection(boolean isSource) {
      return isSource ? this.sourceCollection : this.targetCollection;
   }

   public boolean isMarked(boolean isSource) {
      return isSource ? this.sourceMarked : this.targetMarked;
   }

   public DoublyLinkedList getSet(boolean isSource) {
      return isSource ? this.sourceSet : this.targetSet;
   }

   public Node getAnchor() {
      return this.anchor;
   }

   /**
    * Returns null, not an empty cursor, while no edge list exists, so callers must check before
    * iterating.
    */
   public Cursor edgeIterator() {
      if (this.edges != null) {
         return this.edges.cursor();
      } else {
         return null;
      }
   }

   public boolean isDirected() {
      return this.directed;
   }

   public void setCollection(boolean isSource, Collection collection) {
      if (isSource) {
         this.sourceCollection = collection;
      } else {
         this.targetCollection = collection;
      }
   }

   public void setFlag(boolean isSource, boolean value) {
      if (isSource) {
         this.sourceFlag = value;
      } else {
         this.targetFlag = value;
      }
   }

   public void setMarked(boolean isSource, boolean marked) {
      if (isSource) {
         this.sourceMarked = marked;
      } else {
         this.targetMarked = marked;
      }
   }

   public void setSet(boolean isSource, DoublyLinkedList set) {
      if (isSource) {
         this.sourceSet = set;
      } else {
         this.targetSet = set;
      }
   }

   public void setAnchor(Node anchor) {
      this.anchor = anchor;
   }

   public void setDirected(boolean directed) {
      this.directed = directed;
   }

   public void addEdge(Segment e) {
      if (this.edges == null) {
         this.edges = new DoublyLinkedList();
      }

      this.edges.add(e);
   }

   // replaces the first or the last segment
   public void replaceEndEdge(boolean atHead, Segment e) {
      // Does nothing without a list. An existing list is expected to hold at least one segment,
      // because its end cell is changed in place.
      if (this.edges == null)
         return;

      ListCell cell = atHead ? this.edges.firstNode() : this.edges
            .lastNode();
      cell.setValue(e);
   }

   public void setEdges(DoublyLinkedList edges) {
      // Keeps the given list itself, so later addEdge or setEdgesFrom calls change the caller's
      // list too.
      this.edges = edges;
   }

   // copies the segments into this state's own list
   public void setEdgesFrom(EdgeIterator iterator) {
      // An existing list is cleared and refilled rather than replaced, which also empties any list
      // shared through setEdges.
      if (this.edges == null) {
         this.edges = new DoublyLinkedList();
      } else {
         this.edges.clear();
      }

      // Rewinds the iterator with toFirst, so its earlier position is lost, and casts each element
      // to a geom Segment.
      for (iterator.toFirst(); iterator.ok(); iterator.next()) {
         edges.add((Segment) iterator.current());
      }
   }

   /**
    * Pairs an EdgeSegment owner with the Bend recorded for it.
    */
   static class Binding {
      public EdgeSegment owner;

      public Bend state;

      public Binding(EdgeSegment edge, Bend bend) {
         this.owner = edge;
         this.state = bend;
      }
   }

}
