/*
 * Holds a segment between two points, flagged vertical or horizontal, and reports its coordinates
 * relative to that flag, plus two bracket links and a mark.
 */
package layout.orthogonal;

import geom.Point;

class EdgeSegment {
  public Point start, end;
  private Bracket[] ports;
  protected boolean vertical;
  private boolean marked;

  boolean reversed;

  /**
   * These start inverted, with minimum at the largest float and maximum at its negative, so the
   * range begins empty.
   */
  float minimum= Float.MAX_VALUE;
  float maximum= - Float.MAX_VALUE;
  
  public EdgeSegment(double x1, double y1, double x2, double y2, boolean vertical){
    start= new Point(x1, y1);
    end= new Point(x2, y2);
    ports= new Bracket[2];
    this.vertical= vertical;
  }
  
  /** Sets the two brackets this segment is connected to */
  public void setPorts(Bracket b1, Bracket b2){
    ports[0]= b1; ports[1]= b2;
  }

  /** Marks this segment */
  public void mark(){
    this.marked= true;
  }

  public Bracket getFirstPort(){
    return ports[0];
  }

  public Bracket getSecondPort(){
    return ports[1];
  }
  

  /**
   * For a vertical segment this is the x offset and for a horizontal one the y offset, so it
   * always runs across the orientation.
   */
  public double getDeltaX(){
    return this.vertical?(end.x-start.x):(end.y-start.y);
  }

  public double getDeltaY(){
    return this.vertical?(end.y-start.y):(end.x-start.x);
  }

  public double getCenterX(){
    return (start.x+end.x)/2.0;
  }

  public double getCenterY(){
    return (start.y+end.y)/2.0;
  }

  /**
   * The coordinate is x for vertical and y for horizontal segments, and the cross coordinate is
   * the other axis; e.g. vertical (3,0)-(3,10) gives start coordinate 3 and start cross coordinate
   * 0.
   */
  public double getStartCoordinate(){
    return this.vertical?start.x:start.y;
  }

  public double getEndCoordinate(){
    return this.vertical?end.x:end.y;
  }

  public double getStartCrossCoordinate(){
    return this.vertical?start.y:start.x;
  }

  public double getEndCrossCoordinate(){
    return this.vertical?end.y:end.x;
  }

  public boolean isVertical(){
    return this.vertical;
  }

  public boolean isMarked(){
    return this.marked;
  }
  
  public String toString(){
    return "["+(vertical?"vertical":"horizontal") +
      ";"+"("+start+")("+end+")]";
  }
}
