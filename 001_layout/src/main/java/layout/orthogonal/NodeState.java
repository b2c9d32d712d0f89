/*
 * Extends an EdgeSegment with per-node layout data: a box (x, y, width, height) with a fixed flag
 * and a corner index, two neighbor lists named firstEdges and secondEdges, and a lazily created
 * list of edge segments kept sorted by coordinate. relinkNeighbor assumes neighbor links are
 * mirrored: for each state in this state's firstEdges it edits that state's secondEdges, and the
 * reverse. Segments are accepted only when their coordinate lies within the inherited start and
 * end coordinates; others are dropped silently.
 */
package layout.orthogonal;

import app.core.Cursor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.ListCell;

class NodeState extends EdgeSegment {
   
   private int cornerIndex;
   
   /**
    * Stays null until the first accepted segment arrives. Entries are ordered by ascending coord,
    * and the field is never reset to null, even after every segment is removed.
    */
   protected DoublyLinkedList segments;
   
   /**
    * The isFirst or isSourceSide flag of the methods below picks the list: true selects
    * firstEdges, false selects secondEdges.
    */
   public DoublyLinkedList firstEdges = new DoublyLinkedList();
   
   public DoublyLinkedList secondEdges = new DoublyLinkedList();     
   
   protected boolean fixed;
   
   protected double x, y;
   
   protected double width, height;
   
   /**
    * Both lists are assigned by reference in their setters, so they are shared with the caller.
    */
   public DoublyLinkedList sourceSegments;
   public DoublyLinkedList targetSegments;
    
    
    public NodeState(double startCoordinate, double endCoordinate, double anchor, double relativePosition, boolean isSourceVertical) {
        super(startCoordinate, endCoordinate, anchor, relativePosition, isSourceVertical);
    }
    
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
    
    public void setX(double x) {
        this.x = x;
    }
    
    public void setY(double y) {
        this.y = y;
    }
    
    public void setSourceSegments(DoublyLinkedList list) {
        this.sourceSegments = list;
    }
    
    public void setTargetSegments(DoublyLinkedList list) {
        this.targetSegments = list;
    }
    
    public void setWidth(double width) {
        this.width = width;
    }
    
    public void setHeight(double height) {
        this.height = height;
    }
    
    public void setCornerIndex(int cornerIndex) {
        this.cornerIndex = cornerIndex;
    }
    
    public boolean isFixed() {
        return fixed;
    }
    
    public double getX() {
        return x;
    }
    
    public double getY() {
        return y;
    }
    
    public double getWidth() {
        return width;
    }
    
    public double getHeight() {
        return height;
    } 
    
    public int getCornerIndex() {
        return cornerIndex;
    }


    public void addEdgeList(boolean isSourceSide,DoublyLinkedList list) {
       if (isSourceSide) {
          firstEdges.appendList(list);
       } else {
          secondEdges.appendList(list);
       }
    }


    /**
     * Adds only to this state's list; the neighbor's opposite list is not updated here.
     */
    public void addNeighbor(boolean isFirst, NodeState neighbor)  {
       DoublyLinkedList list = (isFirst) ? firstEdges : secondEdges;
       list.add(neighbor);
    }


    /**
     * Removes only the first occurrence found, matched by identity, and does nothing if the
     * neighbor is absent.
     */
    public void removeNeighbor(boolean isFirst, NodeState neighbor) {
        Cursor cursor;
        DoublyLinkedList list = (isFirst) ? firstEdges : secondEdges;
        for (cursor = list.cursor(); cursor.ok(); cursor.next()) {
            if (neighbor == cursor.current()) {
               list.removeAtCursor(cursor);
               break;
            }
        }
    }


    public void clearNeighbors(boolean isFirst) {
        DoublyLinkedList list;
        
        list = (isFirst) ? firstEdges : secondEdges;
        list.clear();
    }


    // removes this state from the opposite lists of its neighbors, or puts newNode in its place there
    public void relinkNeighbor(boolean isFirst, NodeState newNode) {
        DoublyLinkedList downstreams = isFirst ? firstEdges : secondEdges;
        Cursor outerCursor, innerCursor;
        for (outerCursor = downstreams.cursor(); outerCursor.ok(); outerCursor.next()) {
            NodeState neigh = (NodeState) outerCursor.current();
            DoublyLinkedList upstreams = isFirst ? neigh.secondEdges : neigh.firstEdges;

            // With no replacement, every occurrence of this state in the neighbor's opposite list
            // is removed. This state's own lists stay unchanged in either case.
            if (newNode == null) {
                for (innerCursor = upstreams.cursor(); innerCursor.ok(); innerCursor.next()) {
                    NodeState neighNeigh = (NodeState) innerCursor.current();
                    if (this == neighNeigh) {
                        upstreams.removeAtCursor(innerCursor);
                    }
                }
            } else {
                // Cells are rewritten in place, so each occurrence keeps its position in the
                // neighbor's list; newNode's own lists are not updated.
                for (ListCell cell = upstreams.firstNode(); cell != null; cell = upstreams.nextNode(cell)) {
                    NodeState neighbour = (NodeState) cell.getValue();
                    if (this == neighbour) {
                        upstreams.setNodeValue(cell, newNode);
                    }
                }
            }
        }
    }
    
        
    /**
     * Adds a new Segment at its sorted position without checking for duplicates. For example, with
     * coords 2, 5 and 8 and a range of 0 to 10, a coord of 5 goes between the existing 5 and 8,
     * while a coord of 11 is ignored.
     */
    public void addSegment(Edge e, double coord,byte side,boolean sourceEnd) {
        Segment segment;

        if (coord < getStartCoordinate() || coord > getEndCoordinate())
            return;
         	                        
        if (segments == null) { 	            
            segments = new DoublyLinkedList();
            segment = new Segment(e,coord,side,sourceEnd);
            segments.add(segment);
        } else { 
            boolean found = false;
            // keeps the segments sorted by coord
            for (ListCell cell = segments.firstNode(); cell != null && !found; ) {
                Segment nextSeg = (Segment) cell.getValue();
                // Using <= skips past equal coords, so segments with the same coord stay in
                // insertion order.
                if (nextSeg.coord <= coord) {
                    cell = segments.nextNode(cell);
                } else {
                    segment = new Segment(e,coord,side,sourceEnd);
                    cell = segments.insertBefore(segment, cell);
                    found=true;
                }
            }
            // No larger coord was found, so the segment belongs at the end.
            if (!found) {
                segment = new Segment(e,coord,side,sourceEnd);
                segments.add(segment);
            }
        }
    }  
    
    /**
     * Places a ready Segment where addSegment would put it, after any equal coords. It is skipped
     * when a segment with the same coord, the same edge and the same sourceEnd is already present;
     * side is not compared. Equal coords sit next to each other in the sorted list, so only that
     * run is checked.
     */
    public void insertSegment(Segment s) {
        if (s.coord < getStartCoordinate() || s.coord > getEndCoordinate())
            return;
         	                        
        if (segments == null) { 	            
            segments = new DoublyLinkedList();
            segments.add(s);
        } else { 
            boolean found = false;
            // keeps the segments sorted by coord
            for (ListCell cell = segments.firstNode(); cell != null && !found; ) {
                Segment segment = (Segment) cell.getValue();
                if (segment.coord < s.coord) {
                    cell = segments.nextNode(cell);
                } else if (segment.coord > s.coord) {
                    cell = segments.insertBefore(s, cell);
                    found = true;
                } else {
                    // same coord, we check if it is the same edge end as well
                    if (segment.edge == s.edge && segment.sourceEnd == s.sourceEnd) {
                        found = true;
                    } else {
                        cell = segments.nextNode(cell);
                    }
                }
            }
            if (!found) {
                segments.add(s);
            }
        }
    }  

    
    // removes the segment of e at coord
    public void removeSegmentOnEdge(Edge e, double coord, boolean sourceEnd) {
        // Matches the edge by identity, sourceEnd by value and coord by exact double equality, and
        // ignores side. Only the first match is removed, and a missing match is ignored.
        Segment segment;
        if (segments == null)
            return;
        boolean found = false;
        for(Cursor cursor = segments.cursor(); cursor.ok() && !found;cursor.next()){
            segment = (Segment)cursor.current();
            if(e == segment.edge && coord ==segment.coord && sourceEnd == segment.sourceEnd) {
                segments.removeAtCursor(cursor);
                found = true;
            }
        }
    }
    
    
    // removes the directly given segment
    public void removeSegmentEntry(Segment segment) {
        // Matches by object identity, so an equal but distinct Segment is not removed.
        if (segments == null)
            return;
        boolean found = false;
        for(Cursor cursor = segments.cursor(); cursor.ok() && !found ;cursor.next()){
            if(segment==(Segment) cursor.current()) {
                segments.removeAtCursor(cursor);
                found = true;
            }
        }
    }
    
    
    /**
     * Copies the inherited start coordinate into x when the flag is true and into y otherwise; the
     * other coordinate is left unchanged.
     */
    public void syncExtent( boolean isSourceVertical) {
        if (isSourceVertical) 
     	   x = this.getStartCoordinate();
        else 
     	   y = getStartCoordinate();
    }
    
    
    /**
     * Reports whether the list was ever created, not whether it still holds segments.
     */
    public boolean hasSegments() {
        return segments != null;
    }
    
    public DoublyLinkedList getSegments() {
        return segments;
    }
    
    
    /**
     * This is an inner, non-static class, so each Segment also keeps a reference to its enclosing
     * NodeState.
     */
    class Segment {
        public Edge edge;
        public double coord;
        public byte side;
        public boolean sourceEnd;
        /**
         * The completelyOnSide argument is stored as sourceEnd.
         */
        public Segment(Edge e, double co,byte si,boolean completelyOnSide) {
            edge = e;
            coord = co;
            side = si;
            sourceEnd = completelyOnSide;
        }
        public String toString() {
            return "[e=" + edge + "; coord=" + coord + "; side=" + side + "; sourceEnd=" + sourceEnd + "]";
        }
    }


}
