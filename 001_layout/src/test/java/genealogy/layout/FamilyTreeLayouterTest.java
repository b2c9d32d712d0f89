package genealogy.layout;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.Node;
import app.labellayout.LabelList;
import org.junit.jupiter.api.Test;

class FamilyTreeLayouterTest
{
  @Test
  void parentsShareARowAboveTheirFamilyAndTheTypeKeyIsRequired()
  {
    LabelList g = new LabelList();
    Node father = g.createNode(), mother = g.createNode(), family = g.createNode(), child = g.createNode();
    for( Node n : new Node[]{ father, mother, child } ) g.setSize( n, 30, 30 );
    g.setSize( family, 10, 10 );
    g.createEdge( father, family );
    g.createEdge( mother, family );
    g.createEdge( family, child );
    AttributeAccessor types = g.createNodeMap();
    types.set( father, FamilyTreeLayouter.MALE );
    types.set( mother, FamilyTreeLayouter.FEMALE );
    types.set( family, FamilyTreeLayouter.FAMILY );
    types.set( child, FamilyTreeLayouter.MALE );
    g.addDataProvider( FamilyTreeLayouter.FAMILY_TYPE_KEY, types );
    new FamilyTreeLayouter().doLayout( g );
    assertEquals( g.getY( father ), g.getY( mother ), 1e-6 );
    assertTrue( g.getX( father ) + 30 <= g.getX( mother ) || g.getX( mother ) + 30 <= g.getX( father ) );
    assertTrue( g.getY( father ) + 30 < g.getY( family ), "family below the parents" );

    LabelList plain = new LabelList();
    plain.createEdge( plain.createNode(), plain.createNode() );
    assertThrows( IllegalStateException.class, () -> new FamilyTreeLayouter().doLayout( plain ) );
  }
}
