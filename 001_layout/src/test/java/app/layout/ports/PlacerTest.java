package app.layout.ports;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Node;
import app.labellayout.LabelList;
import app.layout.ports.AbstractOrthogonalLayouter.OrientationMatrix;
import app.util.MapBase;
import org.junit.jupiter.api.Test;

class PlacerTest
{
  private LabelList g;
  private Node root, a, b, c;

  /** A root with three 30x30 children, the second 60 wide, laid out by the router with one placer for all nodes. */
  private void layout( final Placer placer )
  {
    g = new LabelList();
    root = g.createNode();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    for( Node n : new Node[] { root, a, b, c } ) g.setSize( n, 30, 30 );
    g.setSize( b, 60, 30 );
    g.createEdge( root, a );
    g.createEdge( root, b );
    g.createEdge( root, c );
    g.addDataProvider( EdgeRouter.PLACER_KEY, new MapBase()
    {
      public Object get( Object o ) { return placer; }
    } );
    new EdgeRouter().doLayout( g );
  }

  @Test
  void theLayeredPlacerPutsChildrenInARowBelowOrBesideTheParentByItsOrientation()
  {
    OrientedTreeLayouter placer = new OrientedTreeLayouter( OrientationMatrix.IDENTITY, OrientationMatrix.IDENTITY );
    layout( placer );
    // one row a layer below, in edge order, the node distance apart, the parent centered above
    for( Node n : new Node[] { a, b, c } ) assertEquals( g.getY( root ) + 30 + 40, g.getY( n ), 1e-9 );
    assertEquals( 20, g.getX( b ) - (g.getX( a ) + 30), 1e-9 );
    assertEquals( 20, g.getX( c ) - (g.getX( b ) + 60), 1e-9 );
    assertEquals( (g.getCenterX( a ) + g.getCenterX( c )) / 2, g.getCenterX( root ), 1e-9 );

    // turned a quarter: the row runs upwards right of the parent
    layout( new OrientedTreeLayouter( OrientationMatrix.ROTATE_90, OrientationMatrix.ROTATE_90 ) );
    for( Node n : new Node[] { a, b, c } ) assertEquals( g.getX( root ) + 30 + 40, g.getX( n ), 1e-9 );
    assertEquals( 20, g.getY( a ) - (g.getY( b ) + 30), 1e-9 );
    assertEquals( 20, g.getY( b ) - (g.getY( c ) + 30), 1e-9 );
    assertEquals( (g.getCenterY( a ) + g.getCenterY( c )) / 2, g.getCenterY( root ), 1e-9 );

    // an alignment that mirrors the orientation reverses the row
    layout( new OrientedTreeLayouter( OrientationMatrix.IDENTITY, OrientationMatrix.MIRROR_X ) );
    assertTrue( g.getX( c ) < g.getX( b ) && g.getX( b ) < g.getX( a ) );
  }

  @Test
  void thePortLabelLayoutPutsChildrenInARowAcrossALineBelowTheCenteredParent()
  {
    layout( new PortLabelLayout() );
    // the parent above the line, the children below it, verticalGap between them
    for( Node n : new Node[] { a, b, c } ) assertEquals( g.getY( root ) + 30 + 40, g.getY( n ), 1e-9 );
    // horizontalGap between neighbouring children, the parent centered on their span
    assertEquals( 40, g.getX( b ) - (g.getX( a ) + 30), 1e-9 );
    assertEquals( 40, g.getX( c ) - (g.getX( b ) + 60), 1e-9 );
    assertEquals( (g.getX( a ) + g.getX( c ) + 30) / 2, g.getCenterX( root ), 1e-9 );
    // each edge runs along the line to its child
    double line = g.getY( root ) + 30 + 20;
    assertEquals( line, g.getEdgePath( root.getEdgeTo( b ) ).getPoint( 1 ).y, 1e-9 );
    assertEquals( g.getCenterX( b ), g.getEdgePath( root.getEdgeTo( b ) ).getPoint( 1 ).x, 1e-9 );

    // placement 1: the parent right of a vertical line, the children in a column left of it
    layout( new PortLabelLayout( (byte) 1, 40, 40 ) );
    for( Node n : new Node[] { a, b, c } ) assertEquals( g.getX( root ) - 40, g.getX( n ) + g.getWidth( n ), 1e-9 );
    assertEquals( 40, g.getY( b ) - (g.getY( a ) + 30), 1e-9 );
    assertEquals( 40, g.getY( c ) - (g.getY( b ) + 30), 1e-9 );
  }
}
