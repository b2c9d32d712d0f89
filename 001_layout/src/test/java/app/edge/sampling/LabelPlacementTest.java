package app.edge.sampling;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import app.core.Edge;
import app.core.Node;
import app.labellayout.CopiedNodeLabel;
import app.labellayout.EdgeLabelLayout;
import app.labellayout.EditableLabel;
import app.labellayout.LabelList;
import app.labellayout.LabelPlacement2;
import app.labellayout.LabelPositionModel;
import app.labellayout.PortPlacer;
import geom.Point;
import geom.Rectangle2;
import org.junit.jupiter.api.Test;

class LabelPlacementTest
{
  @Test
  void nodeAndEdgeLabelsEndOffTheNodesAndEachOtherAtPositionsTheirModelsAllow()
  {
    Annealer annealer = new Annealer();
    annealer.setFixedSeed( true );
    AbstractAnnealer[] placers = { annealer, new GreedyLayout() };
    for( AbstractAnnealer placer : placers )
    {
      LabelList g = new LabelList();
      Node[] nodes = new Node[3];
      for( int i = 0; i < nodes.length; i++ )
      {
        nodes[i] = g.createNode();
        g.setSize( nodes[i], 40, 40 );
        CopiedNodeLabel label = new CopiedNodeLabel();
        // a box inside its node would mark the label as an inner one that keeps its place
        label.setBox( new Rectangle2( -100, -100, 30, 10 ) );
        label.setLabelModel( new PortPlacer( PortPlacer.OUTSIDE ) );
        g.setNodeLabels( nodes[i], new LabelPlacement2[] { label } );
      }
      // two nodes side by side, the third below the first
      g.setLocation( nodes[0], 0, 0 );
      g.setLocation( nodes[1], 80, 0 );
      g.setLocation( nodes[2], 0, 80 );
      Edge[] edges = { g.createEdge( nodes[0], nodes[1] ), g.createEdge( nodes[0], nodes[2] ) };
      for( Edge e : edges )
      {
        EditableLabel label = new EditableLabel();
        label.setBox( new Rectangle2( 0, 0, 20, 8 ) );
        label.setLabelModel( new LabelPositionModel() );
        g.setEdgeLabels( e, new EdgeLabelLayout[] { label } );
      }

      assertTrue( placer.canLayout( g ) );
      placer.doLayout( g );

      List<Rectangle2> boxes = new ArrayList<>();
      for( Node n : nodes )
      {
        LabelPlacement2 label = g.getNodeLabels( n )[0];
        int side = (Integer) label.getModelParameter();
        assertTrue( ( side & PortPlacer.OUTSIDE ) != 0 && Integer.bitCount( side ) == 1, "side " + side );
        Point p = label.getLabelModel().getLabelPosition( label.getBox(), g.getLayout( n ), side );
        boxes.add( new Rectangle2( p, label.getBox() ) );
      }
      for( Edge e : edges )
      {
        EdgeLabelLayout label = g.getEdgeLabels( e )[0];
        int flag = (Integer) label.getModelParameter();
        assertTrue( ( flag & LabelPositionModel.POS_ALL_LOW ) != 0 && Integer.bitCount( flag ) == 1, "flag " + flag );
        Point p = label.getLabelModel().computePortPoint( label.getBox(), g.getPath( e ),
            g.getLayout( e.getSource() ), g.getLayout( e.getTarget() ), flag );
        boxes.add( new Rectangle2( p, label.getBox() ) );
      }
      for( int i = 0; i < boxes.size(); i++ )
      {
        for( Node n : nodes )
        {
          assertFalse( Rectangle2.intersects( boxes.get( i ), g.getNodeBox( n ) ), placer + " label " + i + " on a node" );
        }
        for( int j = 0; j < i; j++ )
        {
          assertFalse( Rectangle2.intersects( boxes.get( i ), boxes.get( j ) ), placer + " labels " + j + " and " + i );
        }
      }
    }
  }
}
