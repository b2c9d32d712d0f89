/*
 * Checks ShapeGrid. A node is added with a centre and radius and filed under each 100-wide cell
 * its extent touches. Cells are made on demand, and the grid grows to reach them. Each cell keeps
 * a node count, a centre of its nodes and an extent. Removing a node takes the same position and
 * radius it was added with, while GridChangeListener removes a node from a removal event alone.
 */
package y.c.a.organic.grid;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Graph;
import app.core.Node;
import java.util.List;
import org.junit.jupiter.api.Test;

class ShapeGridTest
{
  @Test
  void nodesAreFiledUnderTheCellsTheyCoverAndCellsSumThemUp()
  {
    Graph graph = new Graph();
    Node a = graph.createNode(), b = graph.createNode();
    ShapeGrid grid = new ShapeGrid( 100, 100, n -> 10 );
    grid.addNode( a, 50, 50, 10 );
    // Centre 190 with radius 20 reaches from 170 to 210.
    grid.addNode( b, 190, 50, 20 );   // covers columns 1 and 2 of row 0
    ShapeCell home = (ShapeCell) grid.getOrCreateCell( 20, 20 );
    assertEquals( List.of( a ), home.getItem().nodeList() );
    ShapeCell right = (ShapeCell) grid.getOrCreateCell( 120, 20 );
    assertEquals( List.of( b ), right.getItem().nodeList() );
    // (120, 20) and (199, 99) fall in the same cell, so cells span 100 on each axis.
    assertSame( right, grid.getOrCreateCell( 199, 99 ) );
    // The three cells are home plus the two columns covered by b.
    assertEquals( 3, grid.getCells().length );

    // Making a far cell grows the grid; the cells around home are its neighbours, the rest outside.
    ShapeCell far = (ShapeCell) grid.getOrCreateCell( 450, 20 );
    // Reaching column 4 makes column 3 as well, so five cells exist.
    assertEquals( 5, grid.getCells().length );
    assertTrue( grid.getNeighbors( home ).contains( right ) );
    assertTrue( grid.getNeighborsOutside( home ).contains( far ) );
    assertFalse( grid.getNeighborsOutside( home ).contains( right ) );
    assertEquals( 0, far.getNodeCount() );

    grid.removeNode( a, 50, 50, 10 );
    grid.addNode( a, 150, 40, 10 );
    assertEquals( 0, home.getNodeCount() );
    assertEquals( 2, right.getNodeCount() );
    // The centre is the mean of a (150, 40) and b (190, 50), which is (170, 45).
    assertEquals( 170, right.getCenterX(), 1e-9 );
    // b lies hypot(20, 5) from the centre (170, 45), and its radius of 20 gives the farthest
    // reach. a at the same distance with radius 10 reaches less far.
    assertEquals( Math.hypot( 20, 5 ) + 20, right.getExtent(), 1e-9 );
    assertEquals( 50, right.getExtentLimit() );

    // The event carries only the node, and the listener takes a out of the cell by itself.
    new GridChangeListener( grid ).onGraphChange( new app.core.GraphEvent( app.core.GraphEvent.NODE_REMOVAL, a ) );
    assertEquals( List.of( b ), right.getItem().nodeList() );
    grid.removeNode( b, 190, 50, 20 );
    assertEquals( 0, right.getNodeCount() );
  }
}
