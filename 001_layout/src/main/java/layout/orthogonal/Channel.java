/*
 * Models a rectangular routing channel, vertical or horizontal, that collects the edge segments
 * running along it, kept in a list sorted by ascending coordinate across the channel. Segments are
 * clipped to the channel's bounds when added, and can later be found, replaced, moved to a new
 * coordinate or removed. The sort order lets getMinCoord, getMaxCoord and countTracks read their
 * results from the ends of the list or in one pass. A second sorted list holds obstacles, segments
 * running across the channel and clipped to its width, which isBlocked consults for a given point.
 * Separate lists of estimated coordinates are kept for the source side and the target side,
 * independent of the segments.
 */
package layout.orthogonal;

import app.core.Cursor;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.ListCell;
import app.core.Node;
import geom.Point;

class Channel extends NodeState
{
   //// ATTRIBUTES
   //

   // segments in this channel in ascending order of coordinate
   private DoublyLinkedList segments2;
   
   // estimated coords for the source [0] and the target [1] side
   private DoublyLinkedList[] estimates = new DoublyLinkedList[2];

   // indicates if channel is at a fixed position
   private boolean fixed2;

   // list of all obstacles in this channel
   private DoublyLinkedList obstacles;
   /**
    * Set when addObstacle creates the obstacle list; clearObstacles empties the list only while
    * this is true.
    */
   private boolean ownsObstacles = false;

   // cached track count, -1 if not cached
   private int cachedCount = -1;
   
   //// CONSTRUCTION
   //

   public Channel(double x, double y, 
		  double width, double height, 
		  boolean vert)
   {
      super(x, y, width, height, vert);
      setX(x);
      setY(y);
      setWidth(width);
      setHeight(height);
   }

   // A vertical channel holds vertical segments: their coords lie in [lower, upper] = [x, x +
   // width] and their extents in [from, to] = [y, y + height]. A horizontal one swaps the axes.
   public double getLower()
   {
      return vertical ? x : y;
   }

   public double getUpper()
   {
      return vertical ? x + width : y + height;
   }

   public double getFrom()
   {
      return vertical ? y : x;
   }

   public double getTo()
   {
      return vertical ? y + height : x + width;
   }

   //// ACCESS
   //
   
   public void addSegment(Edge e, double coord, double from, double to)
   {
      // Segments whose coord lies outside [getLower(), getUpper()] are dropped without notice.
      if ((coord < getLower()) || (coord > getUpper()))
         return;
      
      // Endpoints may come in either order; they are sorted and then clipped to [getFrom(),
      // getTo()]. Example: a vertical channel at x=10, width 20, y=0, height 100 accepts coords
      // 10..30, and addSegment(e, 15, 120, 40) stores the extent [40, 100].
      double min = Math.min(from, to);
      double max = Math.max(from, to);
      if (min < getFrom())
         min = getFrom();
      if (max > getTo())
         max = getTo();
             
      Segment s = null;
      if (segments2 == null)
      {
         segments2 = new DoublyLinkedList();
         s  = new Segment(e, coord, min, max);
         this.segments2.add(s);
      }
      else
      {
         // find place where to keep sorting; stop at a segment of
         // the same edge on the same coord
         boolean found = false;
         
         // Walks past smaller coords and past same-coord segments of other edges; a same-coord
         // segment of e ends the walk with no insertion, so adding a second segment of e at the
         // same coord has no effect, while the first greater coord gets the new segment inserted
         // before it.
         for(ListCell node = segments2.firstNode();
             (node != null) && (! found); )
         {  
            Segment otherS = (Segment) node.getInfo();
            // segment is below
            if (otherS.coord < coord)
            {
               node = segments2.nextNode(node);
               continue;
            }
            if (otherS.coord == coord)
            {
               // skip segments of other edges
               if (((Segment)node.getInfo()).edge != e)
               {
                  node = segments2.nextNode(node);
                  continue;
               }
               found = true;
            }
            else
            {
               found = true;
               s = new Segment(e, coord, min, max);
               node = segments2.insertBefore(s, node);
            }
         }
         // Reaching the end means every stored coord is smaller or equal, so the segment is
         // appended.
         if (! found)
         {
            s = new Segment(e, coord, min, max);
            segments2.add(s);
         }
      }
   }

   public void printSegments()
   {
      if (segments2 == null)
         return;
         
      System.out.println("rp = " + this);
      
      Cursor segIt = segments2.cursor();
      while (segIt.ok())
      {
         System.out.println("  reg seg = " + (Segment) segIt.current());
         segIt.next();
      }
   }

   /**
    * Returns null rather than an empty cursor when no segment was ever added.
    */
   public Cursor segmentCursor()
   {
      if (segments2 != null)
         return segments2.cursor();
      else
         return null;
   }
   
   /**
    * Removes the first segment at coord whose extent starts at the channel's from boundary
    * (fromSource) or ends at its to boundary; all comparisons use exact double equality, so they
    * match values that addSegment clipped to those bounds.
    */
   public void removeSegmentAt(double coord, boolean fromSource)
   {
      if (segments2 == null)
         return;

      double rpFrom = getFrom(),
         rpTo = getTo();

      boolean removed = false;
      Cursor segIt = segments2.cursor();
      while(segIt.ok() && ! removed)
      {
         Segment otherSeg = (Segment) segIt.current();
         if ((fromSource ? (otherSeg.from == rpFrom) :
              (otherSeg.to == rpTo))
             && (coord == otherSeg.coord))
         {
            segments2.removeAtCursor(segIt);
            removed = true;
         }
         segIt.next();
      }
   }
   
   /**
    * Same as removeSegmentAt, except that the segment must also belong to edge e.
    */
   public void removeSegmentFor(Edge e, double coord, boolean fromSource)
   {
      if (segments2 == null)
         return;

      double rpFrom = getFrom(),
         rpTo = getTo();

      boolean removed = false;
      Cursor segIt = segments2.cursor();
      while(segIt.ok() && ! removed)
      {
         Segment otherSeg = (Segment) segIt.current();
         if ((fromSource ? (otherSeg.from == rpFrom) :
              (otherSeg.to == rpTo))
             && (e == otherSeg.edge)
             && (coord == otherSeg.coord))
         {
            segments2.removeAtCursor(segIt);
            removed = true;
         }
         segIt.next();
      }
   }
   
   /**
    * Removes s by identity; the removed flag ends the scan after the first match.
    */
   public void removeSegment(Segment s)
   {
      if (segments2 == null)
         return;
      
      boolean removed = false;
      Cursor segIt = segments2.cursor();
      while(segIt.ok() && ! removed)
      {
         Segment otherSeg = (Segment) segIt.current();
         if (otherSeg == s)
         {
            segments2.removeAtCursor(segIt);
            removed = true;
         }
         segIt.next();
      }

   }

   /**
    * Returns the first segment of e, in coord order, that reaches the channel's from boundary
    * (fromSource) or its to boundary, or null if there is none.
    */
   public Segment findSegment(Edge e, boolean fromSource)
   {
      if (segments2 == null)
         return null;
      
      Segment s = null;
      double rpFrom = getFrom(),
         rpTo = getTo();

      boolean found = false;
      Cursor segIt = segments2.cursor();
      while(segIt.ok() && ! found)
      {
         Segment otherSeg = (Segment) segIt.current();
         if ((fromSource ? (otherSeg.from == rpFrom) :
              (otherSeg.to == rpTo))
             && (e == otherSeg.edge))
         {
            s = otherSeg;
            found = true;
         }
         segIt.next();
      }
      return s;
   }

   /**
    * The scan runs to the end without stopping, so when e has several segments the last one in
    * coord order is returned.
    */
   public Segment findAnySegment(Edge e)
   {
      if (segments2 == null)
         return null;

      Segment s = null;
      double rpFrom = getFrom(),
         rpTo = getTo();

      boolean found = false;
      Cursor segIt = segments2.cursor();
      while(segIt.ok())
      {
         Segment otherSeg = (Segment) segIt.current();
         if (e == otherSeg.edge)
         {
            s = otherSeg;
            found = true;
         }
         segIt.next();
      }
      return s;
   }

   /**
    * Builds a new segment with the edge and coord of s and an extent taken from p1 and p2 along
    * the channel's axis (y when vertical, x otherwise), clipped to the channel. It is swapped into
    * the list cell that held s, so the order stays valid because the coord is unchanged. Nothing
    * changes if s is not in the list.
    */
   public void replaceSegment(Segment s, Point p1, Point p2)
   {
      if (segments2 == null)
         return;

      double min, 
      max;
      if (vertical)
      { 
         min = Math.min(p1.y, p2.y);
         max = Math.max(p1.y, p2.y);
      }
      else
      {
         min = Math.min(p1.x, p2.x);
         max = Math.max(p1.x, p2.x);
      }
      min = Math.max(min, getFrom());
      max = Math.min(max, getTo());
      Segment repl = new Segment(s.edge, s.coord, min, max);
      
      boolean replaced = false;
      ListCell it = segments2.firstNode();
      while(it != null && ! replaced)
      {
         if (it.getInfo() == s)
         {
            it.setInfo(repl);
            replaced = true;
         }
         else
            it = segments2.nextNode(it);
      }
   }

   // move segment that is already contained in the
   // channel.
   //
   // It re-inserts it at the correct position and
   // removes the old entry.
   public void moveSegment(Segment s, double c)
   {
      if (segments2 == null)
         return;
      
      // Target coords outside the channel and moves to the current coord are ignored.
      if ((c < getLower()) || (c > getUpper()))
         return;
   
      if(c == s.coord)
         return;
      
      boolean done = false;
      ListCell segIt;
      // When moving to a lower coord, the old entry lies after the new position. s is inserted
      // ahead of the first greater coord, and then the list is scanned on from there for the old
      // entry of s, which is unlinked.
      if (c < s.coord)
      {
         // This walk always stops by the old entry of s at the latest, because s.coord is greater
         // than c.
         for(segIt = segments2.firstNode();
             (segIt != null) && (! done); )
         {  
            Segment otherS = (Segment) segIt.getInfo();
            // segment is below
            if (otherS.coord < c)
            {
               segIt = segments2.nextNode(segIt);
               continue;
            }
            // If the edge of s already has a segment at c, the walk stops without inserting, and
            // the loop below then unlinks the old entry of s.
            if (otherS.coord == c)
            {
               // skip segments of other edges
               if (((Segment)segIt.getInfo()).edge != s.edge)
               {
                  segIt = segments2.nextNode(segIt);
                  continue;
               }
               done = true;
            }
            else
            {
               // The coord is set before insertBefore, so the same object briefly sits in the list
               // twice, at c and at its old place, until the next loop unlinks the later cell.
               s.setCoord(c);
               segments2.insertBefore(s, segIt);
               done = true;
            }
         }
         for(done = false; (segIt != null) && (! done); )
         {
            if (((Segment) segIt.getInfo()) == s)
            {
               segments2.unlink(segIt);
               done = true;
            }
            else
               segIt = segments2.nextNode(segIt);
         }
      }
      else
      {
         // Moving up: the old entry is unlinked first, then the insertion walk resumes at that
         // cell. The old coord of s is below c, so the walk steps past it first; every earlier
         // entry is no greater than the old coord and so already below c.
         for(segIt = segments2.firstNode();
             (segIt != null) && (! done); )
         {
            if (((Segment) segIt.getInfo()) == s)
            {
               segments2.unlink(segIt);
               done = true;
            }
            else
               segIt = segments2.nextNode(segIt);
         }
         for(done = false; (segIt != null) && (! done); )
         {  
            Segment otherS = (Segment) segIt.getInfo();
            // segment is below
            if (otherS.coord < c)
            {
               segIt = segments2.nextNode(segIt);
               continue;
            }
            if (otherS.coord == c)
            {
               // skip segments of other edges
               if (((Segment)segIt.getInfo()).edge != s.edge)
               {
                  segIt = segments2.nextNode(segIt);
                  continue;
               }
               done = true;
            }
            else
            {
               s.setCoord(c);
               segIt = segments2.insertBefore(s, segIt);
               done = true;
            }
         }
         // No greater coord was found, so s goes to the end.
         if (! done)
         {
            s.setCoord(c);
            segments2.add(s);
         }
      }
   }
   
   /**
    * Relies on the ascending order: the first cell holds the smallest coord and the last cell the
    * largest; NaN signals an empty channel or one that was never filled.
    */
   public double getMinCoord()
   {
      if ((segments2 != null) &&
          ! segments2.isEmpty())
         return ((Segment) segments2.getFirst()).coord;
      else
         return Double.NaN;
   }

   public double getMaxCoord()
   {
      if ((segments2 != null) &&
          ! segments2.isEmpty())
         return ((Segment) segments2.getLast()).coord;
      else
         return Double.NaN;
   }


   /**
    * Index 0 holds source-side estimates and index 1 target-side ones; a list that was never
    * created counts as 0.
    */
   public int estimateCount(boolean fromSource)
   {
      int index = fromSource ? 0 : 1;
      if (estimates[index] == null)
         return 0;
      return estimates[index].size();
   }
   
   /**
    * Creates the side's list on first use and appends with no ordering or duplicate check; the
    * returned object lets the caller fill in node and flipped.
    */
   public EstimatedCoord addEstimate(double coord, double length, 
                                     boolean fromSource)
   {
      int index = fromSource ? 0 : 1;
      if (estimates[index] == null)
         estimates[index]= new DoublyLinkedList();

      EstimatedCoord e = new EstimatedCoord(coord, length);
      estimates[index].add(e);
      return e;
   }

   /**
    * Checks both sides and removes at most one entry per side, the first whose coord equals coord
    * exactly.
    */
   public void removeEstimate(double coord)
   {
      for (int i = 0; i < 2; i++)
      {
         if (estimates[i] != null)
         {
            Cursor eit = estimates[i].cursor();
            while(eit.ok())
            {
               if (coord == ((EstimatedCoord) eit.current()).coord)
               {
                  estimates[i].removeAtCursor(eit);
                  break;
               }
               eit.next();
            }
         }
      }
   }

   /**
    * Returns null if no estimate was ever added on that side.
    */
   public DoublyLinkedList getEstimates(boolean fromSource)
   {
      int index = fromSource ? 0 : 1;
      return estimates[index];
   }

   public void printEstimates(boolean fromSource)
   {
      System.out.println("____DEBUG_printEstCoordsSpaceInfos()");
      int index = fromSource ? 0 : 1;
      if (estimates[index] == null)
         System.out.println("  no estimated coords[" + index + "] available");
      else
         System.out.println("  estimated coords[" + index + "] = " + estimates[index]);
   }

   //// MUTATION 
   //
   
   public void setFixed2(boolean fixed)
   {
      fixed2 = fixed;
   }

   public boolean getFixed()
   {
      return fixed2;
   }

   /**
    * Empties the list but keeps it, so estimateCount then returns 0 and getEstimates returns an
    * empty list.
    */
   public void clearEstimates(boolean fromSource)
   {
      int index = fromSource ? 0 : 1;
      if (estimates[index] != null)
         estimates[index].clear();
   }

   //// EVALIUATION 
   //

   public void addObstacle(Segment s)
   {
      // ignore out of range
      if ((s.coord < getFrom()) ||  (s.coord > getTo()) ||
          (s.to <= getLower()) || (s.from >= getUpper()))
         return;
   
      // Obstacles run across the channel: s.coord must lie in [getFrom(), getTo()], and the span
      // of s must overlap (getLower(), getUpper()). The span is clipped to the channel; e.g. in a
      // vertical channel spanning x=10..30, an obstacle from 0 to 25 is stored as [10, 25].
      double min = Math.max(getLower(), s.from),
      max = Math.min(getUpper(), s.to);

      Segment bs = null;
      if (obstacles == null)
      {
         obstacles = new DoublyLinkedList();
         bs = new Segment(s.edge, s.coord, min, max);
         obstacles.add(bs);
         ownsObstacles = true;
      }
      else
      {
         // find place where to keep sorting; stop at a segment of
         // the same edge on the same coord
         boolean found = false;
         
         // Keeps the list sorted by coord and skips a second obstacle of the same edge at the same
         // coord, with the same walk as addSegment.
         for(ListCell node = obstacles.firstNode();
             (node != null) && (! found); )
         {  
            Segment otherS = (Segment) node.getInfo();
            // segment is below
            if (otherS.coord < s.coord)
            {
               node = obstacles.nextNode(node);
               continue;
            }
            if (otherS.coord == s.coord)
            {
               // skip segments of other edges
               if (((Segment)node.getInfo()).edge != s.edge)
               {
                  node = obstacles.nextNode(node);
                  continue;
               }
               found = true;
            }
            else
            {
               found = true;
               bs = new Segment(s.edge, s.coord, min, max);
               node = obstacles.insertBefore(bs, node);
            }
         }
         if (! found)
         {
            bs = new Segment(s.edge, s.coord, min, max);
            obstacles.add(bs);
         }
      }
   }

   // whether position pa at coordinate pb is covered by an
   // obstacle of another edge
   public boolean isBlocked(double pa, double pb, Edge e)
   {
      if (obstacles == null)
         return false;
      
      boolean done = false,
         blocked = false;
      Cursor obIt = obstacles.cursor();
      // The obstacle list is sorted by coord, so the scan stops at the first obstacle beyond pb.
      // The span check includes both ends, e.g. pa = 25 against [10, 25] counts as blocked, and
      // obstacles of e itself never block.
      while(obIt.ok() && !done)
      {
         Segment os = (Segment) obIt.current();
         if ((os.coord == pb) && (os.edge != e))
         {
            if ((pa >= os.from) && (pa <= os.to))
            {
               done = true;
               blocked = true;
            }
         }
         else
            if (os.coord > pb)
               done = true;
         obIt.next();
      }
      return blocked;
   }

   public void clearObstacles()
   {
      if ((obstacles != null) && ownsObstacles)
         obstacles.clear();
   }
   ////	EVALUTION
   //

   //
   // counts the distinct coordinates of the segments in this channel
   //
   public int countTracks(DataMap2 bpCnt, DataMap2 assignedCoord)
   {
      if (this.cachedCount != -1)
         return this.cachedCount;

      int cnt = 0;
      // lastCoord starts one below the lower bound, so the first segment always counts, since
      // addSegment and moveSegment reject coords below getLower(); each later rise in coord adds a
      // track, e.g. coords 12, 12, 15 give 2.
      double lastCoord = getLower() - 1.0;
      Cursor segIt = this.segments2.cursor();
      while (segIt.ok())
      {
         Segment s = (Segment) segIt.current();
         if (s.coord > lastCoord)
         {
            cnt++;
            lastCoord = s.coord;
         }
         segIt.next();
      }
      
      return cnt;
   }
  
   
   //// INNER CLASSES 
   //

   class Segment
   {
      public final Edge edge;
      /**
       * Public and mutable; the list stays sorted only while coord changes go through moveSegment.
       */
      public double coord;
      public final double from;
      public final double to;
      /**
       * Optional label geometry, null until setLabel is called.
       */
      public geom.Segment label;

      public Segment(Edge edge, 
                double coord, 
                double from, double to)
      {
         this.edge = edge;
         this.coord = coord;
         // Normalizes the extent so that from <= to; e.g. from 40, to 10 yields from 10, to 40.
         double min = Math.min(from, to);
         this.to = Math.max(from, to);
         this.from = min;
      }

      private void setCoord(double coord)
      {
         this.coord = coord;
      }
      
      public void setLabel(geom.Segment l)
      {
         this.label = l;
      }

      public geom.Segment getLabel()
      {
         return this.label;
      }

      public String toString()
      {
         return "["
            + "e=" + this.edge 
            + "; coord=" + this.coord
            + "; from=" + this.from
            + "; to=" + this.to
            +"]";
      }
   }

   /**
    * An estimated coord with a length, held on one side of the channel; node and flipped start as
    * null and false and are filled in by whoever receives the object from addEstimate.
    */
   class EstimatedCoord
   {
      public double coord;
      public double length;
      public Node node;
      public boolean flipped;
      
      public EstimatedCoord(double c, double l)
      {
         this.coord = c;
         this.length = l;
      }
      public String toString()
      {
         return "c=" + coord + "/" + "l=" + this.length;
      }
   }

}
