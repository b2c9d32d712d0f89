package layout.orthogonal.route;

import java.util.HashSet;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.GraphException;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import app.layout.core.route.PortStyle;
import app.layout.orthogonal.geometry.RouteSettings;
import bcc.EdgeOrientation;
import flow.mincost.RingNodeSplitter;
import geom.Point;

/**
 * The bookkeeping of the orthogonal layout around its stages: the edges that keep a side of their
 * nodes, the edge kinds the embedder starts from, the check of the result and the release of the
 * node state map.
 */
public class StageHelper
{
  private boolean compact;
  private DataMap sideNodes;

  public void setCompact( boolean compact )
  {
    this.compact = compact;
  }

  /**
   * The edges that are to keep a side of their nodes (marked in the left or the right map).
   */
  public DataMap getSideNodes()
  {
    return sideNodes;
  }

  /**
   * Marks the edges the left or the right map holds as side edges; both maps may be missing.
   */
  public void recordSides( LayoutGraph graph, AttributeAccessor orientation, DataMap2 left, DataMap2 right,
      AttributeAccessor state )
  {
    sideNodes = graph.createEdgeMap();
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      if ( ( left != null && left.getBool( e ) ) || ( right != null && right.getBool( e ) ) )
      {
        sideNodes.setBool( e, true );
      }
    }
  }

  /**
   * No edge has a direction before the embedder orients the graph (a cycle of forward edges
   * would be no upward graph), except the edges whose port style, published on the graph under
   * PortStyle.SOURCE_STYLE_KEY, is directed: they run forward. No edge starts with a bend or
   * inside a nested run.
   */
  public void prepareEmbedding( LayoutGraph graph, EdgeOrientation kinds, DataMap bends, AttributeAccessor orientation,
      DataMap nested )
  {
    DataMap2 styles = graph.getDataProvider( PortStyle.SOURCE_STYLE_KEY );
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      PortStyle style = styles != null ? (PortStyle) styles.get( ec.edge() ) : null;
      kinds.setKind( ec.edge(), style != null && style.isDirected() ? EdgeOrientation.KIND_FORWARD : EdgeOrientation.KIND_NONE );
      bends.setBool( ec.edge(), false );
      nested.setBool( ec.edge(), false );
    }
  }

  /**
   * The ring splitter for the nodes with more than four edges (the shape stage gives a node at
   * most four sides; with their reverse edges in the embedding they have more than eight), its
   * edges put on the sides of the node; none when no node has that many. Outside the compact mode
   * it also splits the nodes with three or more directed edges one way, whose edges need to share
   * a side. The other mode's shape stage takes the embedder's maps over to the split graph and
   * shapes the rings (EdgeShapeAssigner.setSplitStep).
   */
  public RingNodeSplitter createSplitStep( LayoutGraph graph )
  {
    DataMap2 styles = compact ? null : graph.getDataProvider( PortStyle.SOURCE_STYLE_KEY );
    HashSet oneWay = new HashSet();
    boolean split = false;
    for ( Segment s = graph.nodes(); s.ok(); s.next() )
    {
      Node n = s.getHead();
      split |= n.degree() > 4;
      int out = 0, in = 0;
      for ( EdgeCursor ec = n.edges(); styles != null && ec.ok(); ec.next() )
      {
        PortStyle style = (PortStyle) styles.get( ec.edge() );
        out += style != null && style.isDirected() && ec.edge().getSource() == n ? 1 : 0;
        in += style != null && style.isDirected() && ec.edge().getTarget() == n ? 1 : 0;
      }
      if ( Math.max( out, in ) >= 3 )
      {
        oneWay.add( n );
      }
    }
    if ( split || !oneWay.isEmpty() )
    {
      RingNodeSplitter ring = new RingNodeSplitter();
      ring.setMode( RingNodeSplitter.MODE_SIDE );
      ring.setLimit( 8 );
      ring.setSplitNodes( oneWay );
      return ring;
    }
    return null;
  }

  /**
   * Throws a GraphException when a segment of an edge is neither horizontal nor vertical.
   */
  public void validate( LayoutGraph graph, AttributeAccessor orientation )
  {
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      Point last = graph.getSourcePointAbs( e );
      for ( Object o : graph.getBends( e ) )
      {
        checkSegment( e, last, (Point) o );
        last = (Point) o;
      }
      checkSegment( e, last, graph.getTargetPointAbs( e ) );
    }
  }

  private static void checkSegment( Edge e, Point p, Point q )
  {
    if ( p.x != q.x && p.y != q.y )
    {
      throw new GraphException( "edge " + e + " is not orthogonal from " + p + " to " + q );
    }
  }

  /**
   * Releases the node state map the layout registered on the graph and the side edges.
   */
  public void cleanUp( LayoutGraph graph )
  {
    DataMap2 state = graph.getDataProvider( RouteSettings.NODE_STATE_KEY );
    graph.removeDataProvider( RouteSettings.NODE_STATE_KEY );
    if ( state instanceof AttributeAccessor )
    {
      graph.disposeNodeMap( (AttributeAccessor) state );
    }
    if ( sideNodes != null )
    {
      graph.disposeEdgeMap( sideNodes );
      sideNodes = null;
    }
  }
}
