/*
 * Keeps two separate sets of spacing parameters over a list of port edges that is created on first
 * use, and derives sizes and running positions from how many edges the list holds. startPos,
 * endPos, stepSize and lastExtra drive getLength, getPosition and the left cursor returned by
 * getMidpoint. leftOffset, spacing, unitStep and tailOffset drive getGap, getValue and the right
 * cursor returned by getInset. The constructor and every setter call updateCursors, which resets
 * both cursors. Repeated cursor calls therefore give successive positions only until the next
 * setter call.
 */
package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.EdgeList;
import geom.Point;

abstract class AbstractSpacingModel
  implements PortDistributor
{
  protected double leftOffset = 0;
  protected double unitStep = 10;
  protected double spacing = 20;
  protected double startPos = 0;
  protected double stepSize = 10;
  protected double endPos = 0;
  protected double lastExtra;
  protected double tailOffset;
  private EdgeList items;
  private double leftCursor;
  private double rightCursor;
  
  public AbstractSpacingModel() {
    updateCursors();
  }
  
  /**
   * With no ports this returns startPos alone; e.g. startPos 0, endPos 5, stepSize 10 and three
   * ports give 0 + 5 + 10 * 2 = 25.
   */
  public double getLength() {
    int length = this.getCount();
    if ( length < 1 ) {
      return startPos;
    }
    return startPos + endPos + stepSize * ( length - 1 );
  }
  
  /**
   * Mirrors getLength using the other parameter set; getValue adds tailOffset on top of this, as
   * getPosition adds lastExtra.
   */
  public double getGap() {
    int length = this.getCount();
    if ( length < 1 ) {
      return this.leftOffset;
    }
    return this.leftOffset + spacing + unitStep * ( length - 1 );
  }
  
  public double getPosition() {
    int length = this.getCount();
    if ( length < 1 ) {
      return startPos;
    }
    return startPos + endPos + stepSize * ( length - 1 )
                           + lastExtra;
  }
  
  public double getValue() {
    int length = this.getCount();
    if ( length < 1 ) {
      return this.leftOffset;
    }
    return this.leftOffset + spacing + unitStep * ( length - 1 )
                           + tailOffset;
  }
  
  
  public void updateCursors() {
    this.leftCursor = startPos + endPos;
    this.rightCursor = this.leftOffset + spacing;
  }
  
  /**
   * Returns the cursor and then advances it: after a reset the first call gives startPos + endPos
   * and the next gives that plus stepSize.
   */
  public double getMidpoint() {
    double a = this.leftCursor;
    this.leftCursor += stepSize;
    return a;
  }
  
  public double getInset() {
    double a = this.rightCursor;
    this.rightCursor += unitStep;
    return a;
  }
  
  public void setLength( double length ) {
    endPos = length;
    updateCursors();
  }
  
  public void setGap( double depth ) {
    spacing = depth;
    updateCursors();
  }
  
  public void setPosition( double lastX ) {
    startPos = lastX;
    updateCursors();
  }
  
  /**
   * Sets stepSize and lastExtra to the same value; setWidth does the same for unitStep and
   * tailOffset.
   */
  public void setMargin( double barLength ) {
    this.lastExtra = stepSize = barLength;
    updateCursors();
  }
  
  public void setValue( double e ) {
    lastExtra = e;
    updateCursors();
  }
  
  public void setInset( double stepSize ) {
    leftOffset = stepSize;
    updateCursors();
  }
  
  public void setWidth( double step ) {
    unitStep = tailOffset = step;
    updateCursors();
  }
  
  public void setOffset( double f ) {
    tailOffset = f;
    updateCursors();
  }
  
  public void addPort( Edge edge ) {
    getEdgeList().add( edge );
  }
  
  /**
   * Reports zero without creating the list, unlike getEdgeList.
   */
  public int getCount() {
    return items != null ? items.size() : 0;
  }
  
  public EdgeList getEdgeList() {
    if ( items == null ) {
      items = new EdgeList();
    }
    return items;
  }
  
  public Point pointAt( double midX, double midY ) {
    return new Point( computeX( midX, midY ),
                      computeY( midX, midY ) );
  }
  
  public void appendPort( Edge edge ) {
    getEdgeList().addFirst( edge );
  }
}
