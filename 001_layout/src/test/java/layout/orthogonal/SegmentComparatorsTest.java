/*
 * Sorts small fixed inputs with each ordering the orthogonal router uses and compares the results
 * with expected lists, so each assertion pins down one sort key or tie-break. The helpers build
 * inputs: map wraps a Java Map as a MapBase lookup, sorted sorts a copy of its arguments, and
 * coordinate wraps a number as node data. Two further tests check that a Channel reports the
 * extreme coords of its segments and keeps them in coord order after a move.
 */
package layout.orthogonal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;
import app.labellayout.Bend;
import app.labellayout.LabelList;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutListener;
import app.labellayout.orthogonal.CoordinateData;
import app.layout.LayoutKeys;
import app.util.MapBase;
import geom.Point;
import org.junit.jupiter.api.Test;

class SegmentComparatorsTest
{
  /**
   * Only get is overridden, so a key the Map lacks yields null, which the comparators see as an
   * end with no data.
   */
  private static MapBase map( Map<Object, Object> values )
  {
    return new MapBase()
    {
      public Object get( Object key ) { return values.get( key ); }
    };
  }

  /**
   * The raw Comparator lets one helper sort segments and edges alike; the sort runs on a copy, so
   * the items passed in keep their order.
   */
  private static List<Object> sorted( java.util.Comparator comparator, Object... items )
  {
    List<Object> list = new ArrayList<>( Arrays.asList( items ) );
    list.sort( comparator );
    return list;
  }

  /**
   * Each call makes its own NumericData holder, and the lambda serves as the NodeData by returning
   * that holder.
   */
  private static CoordinateData.NodeData coordinate( double value )
  {
    CoordinateData.NumericData data = new CoordinateData.NumericData();
    data.value = value;
    return () -> data;
  }

  @Test
  void segmentsAndEdgesSortByTheCrossDistanceOfTheirSegmentOrByTheOppositeCoordinate()
  {
    // vertical segments count by their x, horizontal ones by their y, whatever lies along them
    EdgeSegment vertical = new EdgeSegment( 30, -100, 30, 100, true );
    // This segment lies far from the origin along x, but its cross distance is its y of 20, below
    // the vertical segment's 30, so the order is null, then 20, then 30.
    EdgeSegment horizontal = new EdgeSegment( 1000, 20, 2000, 20, false );
    assertEquals( Arrays.asList( null, horizontal, vertical ), sorted( new DistanceComparator( new Point( 0, 0 ) ), vertical, null, horizontal ) );

    // edges at hub, by the segment stored for their other end; an end without one comes first
    LabelList g = new LabelList();
    Node hub = g.createNode(), n1 = g.createNode(), n2 = g.createNode(), n3 = g.createNode();
    Edge e1 = g.createEdge( hub, n1 ), e2 = g.createEdge( n2, hub ), e3 = g.createEdge( hub, n3 );
    // The map is keyed by the node at an edge's far end: n1 gives 30, n2 gives 20, and n3 has no
    // entry.
    EdgeDistanceComparator byDistance = new EdgeDistanceComparator( new Point( 0, 0 ), map( Map.of( n1, vertical, n2, horizontal ) ) );
    // setGraph tells the comparator which node the edges are seen from, so it must run before
    // sorting.
    byDistance.setGraph( hub );
    assertEquals( List.of( e3, e2, e1 ), sorted( byDistance, e1, e2, e3 ) );

    // Far-end coordinates are n1 5, n2 -3 and n3 4, so ascending order gives e2, e3, e1.
    CoordinateComparator byCoordinate = new CoordinateComparator( hub, map( Map.of( n1, coordinate( 5 ), n2, coordinate( -3 ), n3, coordinate( 4 ) ) ) );
    assertEquals( List.of( e2, e3, e1 ), sorted( byCoordinate, e1, e2, e3 ) );
  }

  @Test
  void edgeEndsWithConstrainedPortsOrEndsInTheRoutersScopeComeFirst()
  {
    LabelList g = new LabelList();
    Node r = g.createNode(), x = g.createNode(), y = g.createNode();
    Edge strongSided = g.createEdge( r, x ), weakSided = g.createEdge( y, r ), free = g.createEdge( r, y );
    // The flag passed to create makes a port strong, as the scores below assume; strongSided's
    // port is at r, weakSided's at its source y.
    g.addDataProvider( LayoutKeys.SOURCE_PORT_KEY, map( Map.of( strongSided, LayerPosition.create( LayerPosition.NORTH, true ), weakSided, LayerPosition.create( LayerPosition.EAST, true ) ) ) );
    // of builds a port without that flag, so weakSided's end at r is sided but weak.
    g.addDataProvider( LayoutKeys.TARGET_PORT_KEY, map( Map.of( weakSided, LayerPosition.of( LayerPosition.WEST ) ) ) );
    // at r: strong and sided -12, weak and sided -4, none 0
    assertEquals( List.of( strongSided, weakSided, free ), sorted( new EdgeEndComparator( g, r ), free, weakSided, strongSided ) );
    // seen from r the near end counts three times: weakSided has -4 * 3 + -12 = -24, strongSided -12 * 3
    assertEquals( List.of( strongSided, weakSided, free ), sorted( new LayerOrderComparator( g, r ), weakSided, free, strongSided ) );
    // seen from y the strong end of weakSided is the near one: -12 * 3 + -4 = -40 against -12
    assertEquals( List.of( weakSided, strongSided, free ), sorted( new LayerOrderComparator( g, y ), free, strongSided, weakSided ) );

    // the chain builder puts edges leaving the router's scope (here the marked node r) first, then
    // edges entering it, then the others by their cheapest port candidate: weak before strong
    Node z = g.createNode();
    Edge out = g.createEdge( r, z ), in = g.createEdge( z, r ), weakCandidate = g.createEdge( x, y ), strongCandidate = g.createEdge( y, x ), none = g.createEdge( x, z );
    // Port candidates per edge: one weak for weakCandidate, one strong for strongCandidate, and
    // none for the edge named none, which sorts last.
    g.addDataProvider( Bend.SOURCE_KEY, map( Map.of( weakCandidate, List.of( Bend.create( 1, false ) ), strongCandidate, List.of( Bend.create( 1, true ) ) ) ) );
    g.addDataProvider( LayoutListener.SELECTED_NODES, new MapBase()
    {
      public boolean getBoolean( Object n ) { return n == r; }
    } );
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setSphereOfAction( (byte) 4 );
    EdgeList base = new EdgeList();
    // The input order is the reverse of the expected result, so the test fails if the builder
    // keeps input order.
    for( Edge e : new Edge[] { none, strongCandidate, weakCandidate, in, out } ) base.add( e );
    List<Edge> result = new ArrayList<>();
    for( EdgeCursor ec = new ChainBuilder( g, base, router ).createSortedList().edges(); ec.ok(); ec.next() ) result.add( ec.currentEdge() );
    assertEquals( List.of( out, in, weakCandidate, strongCandidate, none ), result );
  }

  @Test
  void aChannelReportsTheLowestAndHighestCoordOfItsSegments()
  {
    LabelList g = new LabelList();
    Edge e = g.createEdge( g.createNode(), g.createNode() );
    Channel channel = new Channel( 0, 0, 100, 50, true );
    // Segments are added out of coord order, so min and max cannot simply be the first or last
    // segment added.
    channel.addSegment( e, 60, 0, 50 );
    channel.addSegment( e, 20, 0, 50 );
    assertEquals( 20, channel.getMinCoord() );
    assertEquals( 60, channel.getMaxCoord() );
  }

  @Test
  void aSegmentMovedBelowAnotherSegmentOfItsEdgeLeavesItsOldPlaceOnly()
  {
    LabelList g = new LabelList();
    Edge e = g.createEdge( g.createNode(), g.createNode() );
    Channel channel = new Channel( 0, 0, 100, 50, true );
    channel.addSegment( e, 30, 0, 50 );
    channel.addSegment( e, 70, 0, 50 );
    // The expected list holds only if findAnySegment yields the segment at 70 and the cursor lists
    // segments by ascending coord, so after the move 10 comes before 30.
    channel.moveSegment( channel.findAnySegment( e ), 10 );
    List<Double> coords = new ArrayList<>();
    for( app.core.Cursor c = channel.segmentCursor(); c.ok(); c.next() ) coords.add( ( (Channel.Segment) c.current() ).coord );
    assertEquals( List.of( 10.0, 30.0 ), coords );
  }
}
