package layout.organic;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Node;
import app.labellayout.LabelList;
import org.junit.jupiter.api.Test;

class OrganicLayouterTest
{
  @Test
  void startingFromTheCurrentPositionsANodeThatDoesNotMoveKeepsItsBox()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    g.setSize( a, 40, 20 );
    g.setSize( b, 40, 20 );
    g.setLocation( a, 100, 100 );
    g.setLocation( b, 300, 100 );
    OrganicLayouter organic = new OrganicLayouter();
    organic.setDeterministic( true );
    organic.setRandomized( false );
    // a threshold this large stops the simulation before its first step
    organic.setThreshold( 1e9 );
    organic.doLayout( g );
    assertEquals( 100, g.getX( a ), 1e-9 );
    assertEquals( 100, g.getY( a ), 1e-9 );
    assertEquals( 300, g.getX( b ), 1e-9 );
  }
}
