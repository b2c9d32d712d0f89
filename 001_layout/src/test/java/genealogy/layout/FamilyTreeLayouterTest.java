/*
 * Lays out family trees whose nodes are typed as male, female or family through a node map
 * registered under FAMILY_TYPE_KEY. Both parents have edges to their family node, which has edges
 * to its children. The tests check several things: parents share a row with the family node
 * between them and the child below; a graph without the type map is rejected; parent edges are
 * straight at the parents' centre height; and a caller's group node ends round its members while
 * the caller's grouping maps stay registered.
 */
package genealogy.layout;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.Node;
import app.labellayout.LabelList;
import app.layout.grouping.LayoutKeys;
import java.awt.geom.Rectangle2D;
import org.junit.jupiter.api.Test;

class FamilyTreeLayouterTest
{
  @Test
  void parentsShareARowWithTheirFamilyAboveTheChildAndTheTypeKeyIsRequired()
  {
    LabelList g = new LabelList();
    AttributeAccessor types = g.createNodeMap();
    // Person nodes are 30x30, and family nodes are 10x10 with an edge from each parent.
    Node father = person( g, types, FamilyTreeLayouter.MALE ), mother = person( g, types, FamilyTreeLayouter.FEMALE );
    Node family = family( g, types, father, mother ), child = person( g, types, FamilyTreeLayouter.MALE );
    g.createEdge( family, child );
    g.addDataProvider( FamilyTreeLayouter.FAMILY_TYPE_KEY, types );
    new FamilyTreeLayouter().doLayout( g );
    assertEquals( g.getY( father ), g.getY( mother ), 1e-6 );
    // x is the left border, so in either order the family must clear the left parent's right side
    // (x + 30) and end by the right parent's left side. For example, a father at 0 needs a family
    // at 30 or more.
    assertTrue( g.getX( father ) + 30 <= g.getX( family ) && g.getX( family ) + 10 <= g.getX( mother )
        || g.getX( mother ) + 30 <= g.getX( family ) && g.getX( family ) + 10 <= g.getX( father ), "family between the parents" );
    // The child's top lies below the family node's bottom, which is y + 10.
    assertTrue( g.getY( family ) + 10 < g.getY( child ), "child below the family" );
    // The family's centre, at x + 5, must fall within the child's span from x to x + 30.
    assertTrue( g.getX( child ) <= g.getX( family ) + 5 && g.getX( family ) + 5 <= g.getX( child ) + 30, "child under the family" );

    // two generations: grandparents -> family -> parent; parent and partner -> family -> grandchild
    LabelList t = new LabelList();
    AttributeAccessor kinds = t.createNodeMap();
    Node grandfather = person( t, kinds, FamilyTreeLayouter.MALE ), grandmother = person( t, kinds, FamilyTreeLayouter.FEMALE );
    Node first = family( t, kinds, grandfather, grandmother ), parent = person( t, kinds, FamilyTreeLayouter.MALE );
    t.createEdge( first, parent );
    // parent is the child of the first family and a parent of the second.
    Node partner = person( t, kinds, FamilyTreeLayouter.FEMALE ), second = family( t, kinds, parent, partner );
    Node grandchild = person( t, kinds, FamilyTreeLayouter.FEMALE );
    t.createEdge( second, grandchild );
    t.addDataProvider( FamilyTreeLayouter.FAMILY_TYPE_KEY, kinds );
    new FamilyTreeLayouter().doLayout( t );
    assertEquals( t.getY( grandfather ), t.getY( grandmother ), 1e-6 );
    assertEquals( t.getY( parent ), t.getY( partner ), 1e-6 );
    assertTrue( t.getY( first ) + 10 < t.getY( parent ), "parent below the grandparents' family" );
    assertTrue( t.getY( second ) + 10 < t.getY( grandchild ), "grandchild below the parents' family" );
    // There are 2 + 1 + 2 + 1 = 6 edges, so the layout neither adds nor drops any, and the
    // grandchild still hangs from the second family.
    assertEquals( 6, t.edgeCount() );
    assertSame( second, grandchild.firstInEdge().getSource() );

    LabelList plain = new LabelList();
    plain.createEdge( plain.createNode(), plain.createNode() );
    // Without a map registered under FAMILY_TYPE_KEY, doLayout throws IllegalStateException.
    assertThrows( IllegalStateException.class, () -> new FamilyTreeLayouter().doLayout( plain ) );
  }

  @Test
  void parentEdgesKeepThePortsTheFamilyPlacerGivesThemAndChildEdgesEndAtTheirNodes()
  {
    // father -> F is made a straight edge at the parents' centre height: it leaves the father's
    // side border toward F, not his bottom back up through his own box
    LabelList g = new LabelList();
    AttributeAccessor types = g.createNodeMap();
    Node father = person( g, types, FamilyTreeLayouter.MALE ), mother = person( g, types, FamilyTreeLayouter.FEMALE );
    Node family = family( g, types, father, mother ), child = person( g, types, FamilyTreeLayouter.MALE );
    app.core.Edge down = g.createEdge( family, child );
    g.addDataProvider( FamilyTreeLayouter.FAMILY_TYPE_KEY, types );
    new FamilyTreeLayouter().doLayout( g );
    app.core.Edge e = father.firstOutEdge();
    // The edge has no bends and both its ends lie at the father's centre height, so it runs as one
    // horizontal line.
    assertEquals( 0, g.getEdgePath( e ).getPointCount() );
    assertEquals( g.getCenterY( father ), g.getSourcePointAbs( e ).y, 1e-6 );
    assertEquals( g.getCenterY( father ), g.getTargetPointAbs( e ).y, 1e-6 );

    // F -> child leaves F's bottom and enters the child's top (it ended on the border of the
    // parents' row and above the child)
    assertEquals( g.getY( family ) + 10, g.getSourcePointAbs( down ).y, 1e-6 );
    assertEquals( g.getY( child ), g.getTargetPointAbs( down ).y, 1e-6 );
  }

  @Test
  void theCallersGroupEndsRoundItsMembersAndItsGroupingMapsStayRegistered()
  {
    // GR holding the whole family, only the child, or only the parents and F
    for( int k = 0; k < 3; k++ ) {
      LabelList g = new LabelList();
      AttributeAccessor types = g.createNodeMap(), isGroup = g.createNodeMap(), ids = g.createNodeMap(), parents = g.createNodeMap();
      Node father = person( g, types, FamilyTreeLayouter.MALE ), mother = person( g, types, FamilyTreeLayouter.FEMALE );
      Node family = family( g, types, father, mother ), child = person( g, types, FamilyTreeLayouter.MALE );
      g.createEdge( family, child );
      Node group = g.createNode();
      g.setSize( group, 20, 20 );
      isGroup.setBool( group, true );
      Node[] all = { father, mother, family, child, group };
      // Nodes 0 to 3 get ids n0 to n3, and the group at index 4 gets GR, the id that each member
      // names as its parent.
      for( int i = 0; i < all.length; i++ ) ids.set( all[i], i == 4 ? "GR" : "n" + i );
      java.util.List<Node> members = java.util.Arrays.asList( k == 0 ? new Node[]{ father, mother, family, child } : k == 1 ? new Node[]{ child } : new Node[]{ father, mother, family } );
      for( Node m : members ) parents.set( m, "GR" );
      g.addDataProvider( FamilyTreeLayouter.FAMILY_TYPE_KEY, types );
      g.addDataProvider( LayoutKeys.GROUP_KEY, isGroup );
      g.addDataProvider( LayoutKeys.ID_KEY, ids );
      g.addDataProvider( LayoutKeys.PARENT_KEY, parents );
      new FamilyTreeLayouter().doLayout( g );

      Rectangle2D box = box( g, group, 0 );
      for( int i = 0; i < 4; i++ ) {
        // A node's box lies inside GR's box exactly when it is a member, and a non-member's box
        // must not even overlap GR.
        assertEquals( members.contains( all[i] ), box.contains( box( g, all[i], 0 ) ), k + ": node " + i + " in GR" );
        assertTrue( members.contains( all[i] ) || !box.intersects( box( g, all[i], 0 ) ), k + ": GR off node " + i );
      }
      assertEquals( g.getY( father ), g.getY( mother ), 1e-6 );
      assertTrue( Math.min( g.getX( father ), g.getX( mother ) ) + 30 <= g.getX( family )
          && g.getX( family ) + 10 <= Math.max( g.getX( father ), g.getX( mother ) ), k + ": family between the parents" );
      assertTrue( g.getY( family ) + 10 < g.getY( child ), k + ": child below the family" );
      for( app.core.EdgeCursor ec = g.getEdgeCursor(); ec.valid(); ec.next() ) {
        app.core.Edge e = ec.current();
        // The boxes are padded by 1e-6 so that an end lying exactly on a border still counts as
        // inside.
        assertTrue( box( g, e.getSource(), 1e-6 ).contains( g.getSourcePointAbs( e ).x, g.getSourcePointAbs( e ).y )
            && box( g, e.getTarget(), 1e-6 ).contains( g.getTargetPointAbs( e ).x, g.getTargetPointAbs( e ).y ), k + ": edge ends on its nodes" );
      }
      // After the layout, the same map objects are still registered under the grouping keys.
      assertSame( isGroup, g.getDataProvider( LayoutKeys.GROUP_KEY ) );
      assertSame( ids, g.getDataProvider( LayoutKeys.ID_KEY ) );
      assertSame( parents, g.getDataProvider( LayoutKeys.PARENT_KEY ) );
    }
  }

  private static Rectangle2D box( LabelList g, Node n, double pad )
  {
    // The box is taken from the node's top-left corner and grown by pad on every side.
    return new Rectangle2D.Double( g.getX( n ) - pad, g.getY( n ) - pad, g.getWidth( n ) + 2 * pad, g.getHeight( n ) + 2 * pad );
  }

  private static Node person( LabelList g, AttributeAccessor types, String sex )
  {
    Node n = g.createNode();
    g.setSize( n, 30, 30 );
    types.set( n, sex );
    return n;
  }

  private static Node family( LabelList g, AttributeAccessor types, Node father, Node mother )
  {
    Node n = g.createNode();
    g.setSize( n, 10, 10 );
    types.set( n, FamilyTreeLayouter.FAMILY );
    g.createEdge( father, n );
    g.createEdge( mother, n );
    return n;
  }
}
