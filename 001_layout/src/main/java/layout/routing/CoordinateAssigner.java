package layout.routing;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import geom.Point;
import app.labellayout.EdgePath;
import app.labellayout.LayoutGraph;
import app.util.Accessors;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Assigns x-coordinates to the nodes of a layered graph.
 *
 * <p>Four alignments are computed; the final x-coordinate of a node is the
 * average of the two median values of these alignments.</p>
 */
public class CoordinateAssigner extends AbstractCostModel {

  // ~ Instance fields
  // ================================================================

  private int[] position;
  private int[] predecessor;
  private int[] alignRight;
  private boolean[] innerSegment;
  private int[] root;
  private int[] align;
  // x coords
  private double[][] xCoords;
  private double[] shift;
  private int[] sink;
  private boolean[] closed;
  private double[] shiftAmount;
  private double[] gap;

  private double[] nodeSize;
  private double[] separation;

  // ~ Methods
  // ================================================================

  protected void assignCosts( final app.core.EdgePath[] layers, final app.core.DataMap2 layerInfo )
  {
    final LayoutGraph g = graph;

    // prepare the internal state and mark conflicting edges
    placeGroups( g, layers );
    initialize( g, layers );
    // The conflict map is built over innerSegment, and selectMedianNeighbors skips edges whose
    // innerSegment flag is set.
    markConflicts( layers, Accessors.fromBooleanArray( innerSegment ), excludedNodes, position );

    //Four alignments are computed one after another.  Then they are
    //consolidated by averaging the two middle values of the four.

    initializeCoordinates( g, xCoords[ 0 ] );
    // root, align and sink are shared by all four passes and were just reset, so each pass aligns
    // from scratch.
    selectMedianNeighbors( g, layers );
    compactLayers( g, xCoords[ 0 ], layers );
    // Mirrors layers and ports so that the next pass aligns from the other side.
    alignBlocks( layers );

    // The second pass runs on the mirrored layout. alignBlocks then mirrors back, and the negation
    // returns its coordinates to the original orientation.
    initializeCoordinates( g, xCoords[ 1 ] );
    selectMedianNeighbors( g, layers );
    compactLayers( g, xCoords[ 1 ], layers );
    alignBlocks( layers );

    //Negate the horizontal placements of nodes.
    negate( xCoords[ 1 ] );

    //Reverse the edges and the order of the layers.
    finalizeAlignment( layers );

    // Passes three and four run on the vertically flipped layering, so in-edges now come from
    // former lower neighbors. The last finalizeAlignment flips back.
    initializeCoordinates( g, xCoords[ 2 ] );
    selectMedianNeighbors( g, layers );
    compactLayers( g, xCoords[ 2 ], layers );
    alignBlocks( layers );

    initializeCoordinates( g, xCoords[ 3 ] );
    selectMedianNeighbors( g, layers );
    compactLayers( g, xCoords[ 3 ], layers );
    alignBlocks( layers );

    //Negate the horizontal placements of nodes.
    negate( xCoords[ 3 ] );

    //Reverse the edges and the order of the layers.
    finalizeAlignment( layers );

    balanceCoordinates( g );
  }

  // invert the x coord for all nodes
  void negate( final double[] a )
  {
    for( int i = 0; i < a.length; i++ )
    {
      a[ i ] = -a[ i ];
    }
  }

  /**
   * Mirrors the layers horizontally.
   *
   * <p>Reverses the node order of each layer, recomputes positions and
   * neighbors, reorders the edges at each node and negates the x-coordinates
   * of the edge ports.</p>
   */
  void alignBlocks( final app.core.EdgePath[] layers )
  {
    final int length = layers.length;

    for( int i = 0; i < length; i++ )
    {
      layers[ i ].reverse();
    }

    // recompute the neighbor relations for each layer
    for( int i = 0; i < length; i++ )
    {
      // process each layer
      int pos = 0;
      Node v = null;
      for( Segment sy = layers[ i ].nodes(); sy.ok(); )
      {
        final Node ny = sy.node();

        position[ ny.index() ] = pos++;

        predecessor[ ny.index() ] = v != null ? v.index() : -1;

        alignRight[ ny.index() ] = -1;

        if( v != null )
        {
          alignRight[ v.index() ] = ny.index();
          // The separation of a pair is held by its left node. After the reversal the former left
          // node is ny, so its value moves to v. Going left to right reads separation[ny] before
          // ny is overwritten as the next v.
          separation[ v.index() ] = separation[ ny.index() ];
        }

        v = ny;

        sy.next();
      }

    }

    // reorder the incoming and outgoing edges of every node by the mirrored positions
    graph.sortEdges( new EdgeOrder.PositionComparator( position, true ),
        new EdgeOrder.PositionComparator( position, false ) );

    // mirror the edge ports horizontally
    EdgeCursor nc = graph.edges();
    while( nc.ok() )
    {
      final Edge e = nc.edge();
      // Port x offsets are mirrored with the nodes, since gap and shiftAmount are read from them.
      Point pt = graph.getSourcePoint( e );
      graph.setSourcePoint( e, new Point( -pt.getX(), pt.getY() ) );

      pt = graph.getTargetPoint( e );
      graph.setTargetPoint( e, new Point( -pt.getX(), pt.getY() ) );

      nc.next();
    }

  }

  /**
   * Reverses all edges and swaps their ports, reverses the order of the
   * layers and sorts the edges at each node again.
   */
  void finalizeAlignment( final app.core.EdgePath[] layers )
  {
    // reverse each edge and swap its ports
    for( EdgeCursor nc = graph.edges(); nc.ok(); nc.next() )
    {
      final Edge e = nc.edge();
      graph.reverseEdge( e );

      // Ports belong to the end nodes, so after the reversal the old source point becomes the
      // target point.
      final Point temp = graph.getSourcePoint( e );
      final Point pt = graph.getTargetPoint( e );
      graph.setTargetPoint( e, temp );
      graph.setSourcePoint( e, pt );
    }

    // reverse the order of the layers
    final DoublyLinkedList temp = new DoublyLinkedList( layers );
    // The copy is drained from its end, so the layers come back last to first.
    for( int i = 0; i < layers.length; i++ )
    {
      layers[ i ] = ( app.core.EdgePath )temp.removeLast();
    }

    final EdgeComparator sourceComparator = new EdgeComparator(
        position, ( byte )6 );
    final EdgeComparator targetComparator = new EdgeComparator(
        position, ( byte )5 );

    graph.sortEdges(
        sourceComparator, targetComparator );
  }

  /**
   * Override the initialize method used to set some of the lengths of
   * internally used arrays and some of the internal state.
   */
  protected void initialize( final Graph g, final app.core.EdgePath[] layers )
  {
    // The arrays are indexed by node and edge index, so they span the index range, not the count.
    final int numNodes = g.getNodeArraySize();
    final int numArcs = g.getEdgeArraySize();

    //Various internal state.
    position = new int[ numNodes ];
    predecessor = new int[ numNodes ];
    alignRight = new int[ numNodes ];
    root = new int[ numNodes ];
    align = new int[ numNodes ];
    sink = new int[ numNodes ];
    nodeSize = new double[ numNodes ];
    separation = new double[ numNodes ];

    //xcoords is a 2D array with lengths of 4 and numNodes.
    xCoords = new double[ 4 ][ numNodes ];
    shift = new double[ numNodes ];
    shiftAmount = new double[ numNodes ];
    gap = new double[ numNodes ];
    closed = new boolean[ numNodes ];

    //There are only as many innerSegments as there are edges.
    innerSegment = new boolean[ numArcs ];

    final int length = layers.length;
    for( int i = 0; i < length; i++ )
    {
      int pos = 0;
      Node v = null;
      for( Segment sy = layers[ i ].nodes(); sy.ok(); )
      {
        final Node ny = sy.node();

        position[ ny.index() ] = pos++;

        predecessor[ ny.index() ] = v != null ? v.index() : -1;

        // Only the last node of a layer keeps -1, meaning it has no right neighbor.
        alignRight[ ny.index() ] = -1;

        if( v != null )
        {
          alignRight[ v.index() ] = ny.index();
          // separation[v] holds the spacing between v and its right neighbor, and the last node of
          // a layer keeps 0.
          separation[ v.index() ] = getNodeCost( v ) + getLeftSideCost( ny );
        }

        v = ny;
        nodeSize[ ny.index() ] = graph.getWidth( ny );

        sy.next();
      }
    }

    g.sortEdges(
        new EdgeOrder.PositionComparator(
            position, true ),
        new EdgeOrder.PositionComparator( position, false ) );
  }

  /**
   * Initialize the coordinates by filling them with a value to indicate that they
   * have not been set yet.  Also set up some internal state for the method that
   * will be calculating the positions.
   */
  protected void initializeCoordinates( final Graph g, final double[] xPos )
  {
    for( Segment sy = g.nodes(); sy.ok(); sy.next() )
    {
      final Node v = sy.node();

      root[ v.index() ] = v.index();
      align[ v.index() ] = v.index();
      // MAX_VALUE marks a node not placed yet or a class not shifted yet.
      xPos[ v.index() ] = Double.MAX_VALUE;
      sink[ v.index() ] = v.index();
      shift[ v.index() ] = Double.MAX_VALUE;
      closed[ v.index() ] = false;
      gap[ v.index() ] = shiftAmount[ v.index() ] = 0.0;
    }
  }

  /**
   * Marks the edges that cross an inner segment, i.e. an edge between two
   * nodes that both have a value in the given accessor.  Marked edges are not
   * used for the vertical alignment.
   */
  public static void markConflicts( final app.core.EdgePath[] layers, final DataMap conflicts, final AttributeAccessor dh,
      final int[] position )
  {
    // ~ Mark edges that cross dummy to dummy edges
    // ------------------------------------------------------------

    final int length = layers.length;
    for( int layer = 2; layer < length - 1; layer++ )
    {
      // upper bound position of the previous group
      int k0 = -1;
      // start of a group of potentially conflicting edge to be marked
      int k1 = 0;

      // go through the nodes of the considered layer
      int i = 0;

      // sy1 trails sy2 and walks the group from k1 up to i, so each node is checked once.
      for( Segment sy1 = layers[ layer ].nodes(), sy2 = layers[ layer ]
          .nodes(); sy2.ok(); i++, sy2.next() )
      {
        final Node v = sy2.node();

        // determine whether the node is an inner segment, i.e.,
        // the node is a dummy node and its only incoming edge is
        // connected to a dummy as well
        Node upper = null;
        boolean innerSegment = false;
        if( v.inDegree() == 1 )
        {
          upper = v.firstInEdge().getSource();
          if( dh.get( upper ) != null && dh.get( v ) != null )
          {
            innerSegment = true;
          }
        }

        // if v is the last node or an inner segment, we process the
        // preceding group of nodes
        if( i == layers[ layer ].size() - 1 || innerSegment )
        {
          // Upper bound for the group: the position of the inner segment's upper end, or, after
          // the last node, the size of the previous layer, which exceeds every position there.
          final int k2 = innerSegment ? position[ upper.index() ]
              : layers[ layer - 1 ].size();

          // go through all nodes of the considered group
          for( ; k1 <= i; k1++ )
          {
            final EdgeCursor cursor = sy1.node().inEdges( );
            while( cursor.ok() )
            {
              final Edge e = cursor.edge();
              final Node hi = e.getSource();

              final int k = position[ hi.index() ];

              // check the crossing of the edge with the reference edge
              if( k < k0 || k > k2 )
              {
                // The source lies left of k0 or right of k2, so this edge crosses an inner
                // segment. Sources exactly at k0 or k2 are left unmarked.
                conflicts.setBool( e, true );
              }
              cursor.next();
            }
            sy1.next();
          }
          k0 = k2;
        }
      }
    }
  }

  /**
   * Aligns each node with one of its median upper neighbors, unless the
   * connecting edge is marked as conflicting.
   */
  public void selectMedianNeighbors( final LayoutGraph g, final app.core.EdgePath[] layers )
  {
    final int length = layers.length;
    // processs each layer one by one
    for( int j = 1; j < length; j++ )
    {
      int n = -1;

      for( ListCell i = layers[ j ].firstCell(); i != null; i = i
          .next() )
      {
        final Node v = ( Node )i.getInfo();
        final int id = v.index();

        final int pred = v.inDegree();

        if( pred != 0 )
        {
          // Lower and upper median in-edge, counted from 1: 4 in-edges give 2 and 3, and 3
          // in-edges give 2 and 2.
          final int m1 = ( int )Math.floor( ( pred + 1.0 ) / 2.0 );
          final int m2 = ( int )Math.ceil( ( pred + 1.0 ) / 2.0 );

          int l = 1;
          // skip to the first median positioned neighbor of the considered
          // vertex
          Edge e = v.firstInEdge();
          for( ; l < m1; l++ , e = e.getNextIn() )
          {
            ;
          }

          boolean done = false;

          for( ; l <= m2 && !done; l++ , e = e.getNextIn() )
          {
            final EdgePath edgePath = this.graph.getPath( e );
            final Node u = e.getSource();
            final int uid = u.index();

            // v is not aligned yet, the edge is not marked and u lies
            // right of the previously aligned neighbor
            if( align[ id ] == v.index() && !innerSegment[ e.getIndex() ]
                && n < position[ uid ] )
            {
              // Reached only if v has no upper partner yet (align[id] == id) and u lies right of
              // n. This keeps the alignments of one layer from crossing, and an upper node takes
              // at most one lower partner.
              n = position[ uid ];

              // align forms a ring per block, running from the root down to the lowest member and
              // back to the root. root[v] names the block's root.
              align[ uid ] = v.index();
              root[ id ] = root[ uid ];

              align[ id ] = root[ id ];

              done = true;

              // These port x offsets of the edge are used by placeBlock to line up the ports of u
              // and v.
              gap[ uid ] = edgePath.getSourcePoint().getX();

              shiftAmount[ id ] = edgePath.getTargetPoint().getX();
            }
          }
        }
      }

    }
  }

  protected void compactLayers(
      final LayoutGraph g, final double[] xPos, final app.core.EdgePath[] layers )
  {
    final int length = layers.length;

    // traverse vertically through layers and place all blocks
    for( int l = length - 1; l >= 0; l-- )
    {
      for( ListCell sy1 = layers[ l ].firstCell(); sy1 != null; sy1 = sy1
          .next() )
      {
        final Node b = ( Node )sy1.getInfo();
        final int bid = b.index();

        // block b is a root of a block and has not been placed yet
        if( root[ bid ] == bid && xPos[ bid ] == Double.MAX_VALUE )
        {
          placeBlock( bid, xPos );
        }
      }
    }

    // traverse the first node of each layer and shift classes if possible
    for( int l = 0; l < length; l++ )
    {
      if( layers[ l ].nodes().ok() )
      {
        // Only the leftmost node of a layer starts a shift walk, and only if it is the sink of its
        // class.
        final int bid = layers[ l ].nodes().node().index();
        // check if b is the sink of its class and has not been
        // processed yet
        if( sink[ root[ bid ] ] == bid && !closed[ bid ] )
        {
          // shift the class
          closed[ bid ] = true;
          propagateShift( bid, xPos );
        }
      }
    }

    // apply class shift
    for( Segment sy = g.nodes(); sy.ok(); sy.next() )
    {
      final int nid = sy.node().index();

      // shift is kept per class sink, and MAX_VALUE means the class received no shift.
      final double shiftValue = shift[ sink[ root[ nid ] ] ];
      if( shiftValue < Double.MAX_VALUE )
      {
        xPos[ nid ] += shiftValue;
      }
    }
  }

  /**
   * Places the block rooted at the given node, using an explicit stack
   * instead of recursion.
   */
  private void placeBlock( final int nodeId, final double[] xPos )
  {
    final List stack = new ArrayList( 50 );
    stack.add( new PlaceFrame( nodeId ) );

    while( !stack.isEmpty() )
    {
      PlaceFrame f = ( PlaceFrame )stack.get( stack.size() - 1 );

      int v, i, u;
      double s;

      // The cases fall through on purpose. Each state is a resume point of the placement, and
      // state 3 is entered again after the pushed predecessor block has been placed.
      switch( f.state )
      {
      case 0:
        // Setting 0 marks the block as in progress, so line 550 never pushes it again. f.first
        // makes the first constraint replace this 0 rather than being maxed with it.
        xPos[ f.index ] = 0.0;
        f.offset = 0.0;
        f.first = true;
        f.cursor = f.index;
        f.state = 1;

      case 1:
        if( f.cursor != f.index )
        {
          f.offset -= shiftAmount[ f.cursor ];
        }

        if( position[ f.cursor ] <= 0 )
        {
          f.state = 4;
          continue;
        }
        f.state = 2;

      case 2:
        f.predecessor = predecessor[ f.cursor ];
        f.root = root[ f.predecessor ];

        if( xPos[ f.root ] == Double.MAX_VALUE )
        {
          stack.add( new PlaceFrame( f.root ) );
          f.state = 3;
          continue;
        }
        f.state = 3;

      case 3:
        u = f.root;
        v = f.index;
        i = f.predecessor;
        // A block that still forms its own class joins the class of its left neighbor. The
        // neighbor constrains the position only within one class; separate classes are spaced
        // later through shift.
        if( sink[ v ] == v )
        {
          sink[ v ] = sink[ u ];
        }

        if( sink[ v ] == sink[ u ] )
        {
          // Root x that lets the current member clear its left neighbor i. For example, xPos[i] =
          // 10, widths 20 and 30, separation 5 and offset 0 give s = 10 + 25 + 5 = 40. The offset
          // is subtracted because this member sits at root x plus offset.
          s = xPos[ i ] + 0.5 * ( nodeSize[ i ] + nodeSize[ f.cursor ] )
              + separation[ i ] - f.offset;

          if( f.first )
          {
            xPos[ v ] = s;
            f.first = false;
          }
          else
          {
            xPos[ v ] = Math.max( xPos[ v ], s );
          }
        }
        f.state = 4;

      case 4:
        f.offset += gap[ f.cursor ];
        f.cursor = align[ f.cursor ];

        if( f.cursor != f.index )
        {
          f.state = 1;
          continue;
        }
        f.state = 5;
        break;

      case 5:
        break;

      default:
        stack.remove( stack.size() - 1 );
        continue;
      }

      // Writes each member from the root's x, adding the gap of the member above and subtracting
      // its own shiftAmount. The x of the upper node plus its source port then equals the x of the
      // lower node plus its target port.
      v = f.index;
      double offset = 0.0;
      int w = v;
      do
      {
        if( w != v )
        {
          offset -= shiftAmount[ w ];
        }
        xPos[ w ] = xPos[ v ] + offset;
        offset += gap[ w ];
        w = align[ w ];
      }
      while( w != v );

      f.state = -1;
      stack.remove( stack.size() - 1 );
    }
  }

  /**
   * Holds the state of a single placeBlock invocation.
   */
  private static final class PlaceFrame
  {
    final int index;
    byte state;
    int cursor;
    double offset;
    boolean first;
    int predecessor;
    int root;

    PlaceFrame( final int index )
    {
      this.index = index;
    }
  }

  /**
   * Walks one block ring: index is its root and cursor the next member.
   */
  private static class Walker {
    final int index;
    int cursor;

    Walker( final int i )
    {
      index = i;
      cursor = i;
    }
  }

  /**
   * Computes the shifts of the classes next to the class of the given root,
   * using an explicit stack instead of recursion.
   */
  private void propagateShift(
      final int nodeId, final double[] xPos )
  {
    final ArrayList blocks = new ArrayList();

    blocks.add( new Walker( nodeId ) );

    while( blocks.size() > 0 )
    {
      final Walker curr = ( Walker )blocks.get( blocks.size() - 1 );
      final int          v = curr.cursor;
      final int          u = curr.index;

      // The cursor advances before v is handled. When it returns to the root the walker is popped,
      // but v is still processed.
      curr.cursor = align[ v ];
      // the whole block has been traversed
      if( curr.cursor == u )
      {
        blocks.remove( blocks.size() - 1 );
      }

      final int w = alignRight[ v ];

      // v has a right neighbor w
      if( w >= 0 )
      {
        final int i = sink[ root[ w ] ];
        final int j = sink[ u ];

        // if the classes differ
        if( i != j )
        {
          // Candidate shift that keeps the right neighbor w clear of this class. A shift already
          // set for w's class is added on, and the smallest candidate wins.
          double s = xPos[ w ] - xPos[ v ] - separation[ v ] - 0.5
              * ( nodeSize[ v ] + nodeSize[ w ] );

          if( shift[ i ] != Double.MAX_VALUE )
          {
            s += shift[ i ];
          }

          shift[ sink[ u ] ] = Math.min( shift[ sink[ u ] ], s );
        }
        else
        {
          // Same class: the neighbor block is walked as well, once, guarded by closed.
          final int r = root[ w ];
          if( !closed[ r ] )
          {
            closed[ r ] = true;
            blocks.add( new Walker( r ) );
          }
        }
      }
    }
  }

  /**
   * Sets the x-coordinate of each node to the average of the two median
   * values of the four alignments, each shifted by its mean.
   */
  protected void balanceCoordinates( final LayoutGraph g )
  {
    final double[] xVals = new double[ 4 ];
    final double[] means = new double[ 4 ];

    for( Segment sy = g.nodes(); sy.ok(); sy.next() )
    {
      final Node v = sy.node();

      means[ 0 ] += xCoords[ 0 ][ v.index() ];
      means[ 1 ] += xCoords[ 1 ][ v.index() ];
      means[ 2 ] += xCoords[ 2 ][ v.index() ];
      means[ 3 ] += xCoords[ 3 ][ v.index() ];
    }

    // With no nodes the means become NaN, but the next loop then sets nothing.
    means[ 0 ] = means[ 0 ] / g.nodeCount();
    means[ 1 ] = means[ 1 ] / g.nodeCount();
    means[ 2 ] = means[ 2 ] / g.nodeCount();
    means[ 3 ] = means[ 3 ] / g.nodeCount();

    // Subtracting each mean moves the four layouts onto a common center before the median is
    // taken.
    for( Segment sy = g.nodes(); sy.ok(); sy.next() )
    {
      final Node v = sy.node();
      final int vid = v.index();
      final Point nc = g.getCenter( v );

      // balancing
      xVals[ 0 ] = xCoords[ 0 ][ vid ] - means[ 0 ];
      xVals[ 1 ] = xCoords[ 1 ][ vid ] - means[ 1 ];
      xVals[ 2 ] = xCoords[ 2 ][ vid ] - means[ 2 ];
      xVals[ 3 ] = xCoords[ 3 ][ vid ] - means[ 3 ];

      // arranging balanced values
      Arrays.sort( xVals );

      // setting median values to X-coord
      final double x = ( xVals[ 1 ] + xVals[ 2 ] ) / 2.0;

      // Average of the two middle values, so -3, 1, 2 and 8 give 1.5.
      g.setCenter(
          v, new Point( x, nc.getY() ) );
    }
  }

  // ~ Cleanup caching arrays
  // =======================================================

  protected void clearCosts()
  {
    super.clearCosts();

    position = null;
    predecessor = null;
    nodeSize = null;
    separation = null;

    alignRight = null;
    innerSegment = null;
    root = null;
    align = null;
    xCoords = ( double[][] )null;
    shift = null;
    sink = null;
    closed = null;
    gap = null;
    shiftAmount = null;
  }
}
