package app.layout.ports;

import app.core.DataMap2;
import app.core.Edge;
import app.core.Node;
import app.labellayout.EdgePath;
import app.labellayout.LabelLayoutKeys;
import app.labellayout.LabelPlacement;
import geom.Point;
import geom.Segment2;

/**
 * Places the children of a node in a row one layer below it, the subtrees at least the node
 * distance apart, and centers the node above its first and last child; the edges get orthogonal
 * bends where the row is entered. All of this happens in the frame of the orientation matrix.
 * The children run the other way when the alignment matrix mirrors the orientation's x axis.
 */
public class OrientedTreeLayouter extends AbstractOrthogonalLayouter
{
  private final OrientationMatrix alignment;
  private double layerDistance = 40;
  private double nodeDistance = 20;
  private double edgeSpacing;
  private double spacingRatio = 0.5;
  private int labelPlacement;
  private boolean labelsEnabled;

  public OrientedTreeLayouter( OrientationMatrix orientation, OrientationMatrix alignment )
  {
    super( orientation );
    this.alignment = alignment;
  }

  public void setLayerDistance( double layerDistance )
  {
    this.layerDistance = layerDistance;
  }

  public void setNodeDistance( double nodeDistance )
  {
    this.nodeDistance = nodeDistance;
  }

  /** Where the horizontal edge segments lie between two layers: 0 at the parent, 1 at the children. */
  public void setSpacingRatio( double spacingRatio )
  {
    this.spacingRatio = spacingRatio;
  }

  /** The space kept on both sides of an edge label. */
  public void setEdgeSpacing( double edgeSpacing )
  {
    this.edgeSpacing = edgeSpacing;
  }

  /** 0: the layers make room for the tallest edge label; 1 (spread): for all labels of an edge. */
  public void setLabelPlacement( int labelPlacement )
  {
    this.labelPlacement = labelPlacement;
  }

  /** Whether the edge labels of the children's in-edges get room between the layers. */
  public void setLabelsEnabled( boolean labelsEnabled )
  {
    this.labelsEnabled = labelsEnabled;
  }

  /** Every child is entered from its north side. */
  protected byte getPortDirection( Node node )
  {
    return 0;
  }

  protected ModifiedShape createBounds( Node node, byte direction )
  {
    ModifiedShape result = createNodeBounds( node );
    if( node.outDegree() == 0 )
    {
      return result;
    }
    int count = node.outDegree();
    ModifiedShape[] children = new ModifiedShape[count];
    Edge[] edges = new Edge[count];
    boolean reversed = alignment.multiply( orientation.getInverse() ).getCell( 0, 0 ) < 0;
    int i = reversed ? count - 1 : 0;
    for( Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge(), i += reversed ? -1 : 1 )
    {
      edges[i] = e;
      children[i] = createEdgeBounds( e.target() );
    }

    double layer = layerDistance + labelRoom( node );
    double top = result.getMaxY() + layer;
    // the east border of the children placed so far
    Segment2 row = null;
    for( i = 0; i < count; i++ )
    {
      ModifiedShape child = children[i];
      // the tops of the children's own boxes on one line, each child as close to the ones before
      // as the borders allow
      child.moveBy( 0, top - child.getOriginY() );
      if( row == null )
      {
        child.moveBy( result.getMinX() - child.getMinX(), 0 );
        row = new Segment2( 0 );
        row.copyFrom( child.getPoint( 1 ) );
      }
      else
      {
        double gap = row.distanceTo( child.getPoint( 3 ) );
        child.moveBy( nodeDistance - gap, 0 );
        row.add( child.getPoint( 1 ) );
      }
      child.applyTransform();
    }

    // the node centered above its first and last child
    double first = anchorX( children[0] ), last = anchorX( children[count - 1] );
    result.moveBy( (first + last) / 2 - anchorX( result ), 0 );

    double parentX = anchorX( result );
    double bendY = result.getMaxY() + layer * spacingRatio;
    for( i = 0; i < count; i++ )
    {
      EdgePath path = graph.getEdgePath( edges[i] );
      path.clearPoints();
      double childX = anchorX( children[i] );
      if( childX != parentX )
      {
        addBend( path, parentX, bendY );
        addBend( path, childX, bendY );
      }
      result.getOriginalShape().attachPath( path );
    }
    result.concatenateAll( routes );
    return result;
  }

  private double anchorX( ModifiedShape shape )
  {
    LabelBox box = new LabelBox( orientation.getInverse(), graph.getNodeLayout( shape.getOriginalShape().getNode() ) );
    // the box's getMinX is its width in this frame
    return shape.getOriginX() + box.getMinX() / 2;
  }

  private void addBend( EdgePath path, double x, double y )
  {
    Point p = transformPoint( orientation.getInverse(), new Point( x, y ) );
    path.addPoint( p.getX(), p.getY() );
  }

  /** Room for the labels of the in-edges of the node's children, or 0 without labels. */
  private double labelRoom( Node node )
  {
    DataMap2 labels = graph.getDataMap( LabelLayoutKeys.edgeLabelKey );
    if( !labelsEnabled || labels == null )
    {
      return 0;
    }
    double room = 0;
    for( Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge() )
    {
      LabelPlacement[] placements = (LabelPlacement[]) labels.get( e );
      double sum = 0;
      for( int i = 0; placements != null && i < placements.length; i++ )
      {
        double h = placements[i].toPoint().getHeight() + 2 * edgeSpacing;
        sum = labelPlacement == TreeLayouter2.LABEL_PLACEMENT_SPREAD ? sum + h : Math.max( sum, h );
      }
      room = Math.max( room, sum );
    }
    return room;
  }
}
