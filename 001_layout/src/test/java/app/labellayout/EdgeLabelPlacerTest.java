package app.labellayout;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.Node;
import geom.Point;
import geom.Rectangle2;
import org.junit.jupiter.api.Test;

class EdgeLabelPlacerTest
{
  @Test
  void anEdgeLabelKeepsItsOffsetFromItsMovedSourceNode()
  {
    LabelList g = new LabelList();
    final Node a = g.createNode();
    Node b = g.createNode();
    g.setSize( a, 20, 20 );
    g.setSize( b, 20, 20 );
    g.setCenter( a, 0, 0 );
    g.setCenter( b, 200, 0 );
    Edge e = g.createEdge( a, b );
    EditableLabel label = new EditableLabel();
    label.setBox( new Rectangle2( 0, 0, 30, 10 ) );
    LabelPositionModel model = new LabelPositionModel();
    label.setLabelModel( model );
    label.setModelParameter( Integer.valueOf( LabelPositionModel.POS_8 ) );
    g.setEdgeLabels( e, new EdgeLabelLayout[] { label } );
    Point before = labelOffset( g, e, label );

    EdgeLabelPlacer placer = new EdgeLabelPlacer();
    placer.setCoreLayouter( new LayoutListener()
    {
      public boolean canLayout( LayoutGraph graph ) { return true; }
      public void doLayout( LayoutGraph graph ) { graph.moveBy( a, -300, 0 ); }
    } );
    placer.doLayout( g );

    // the label is placed at the parameter whose position lies nearest to its old offset from
    // the source center; POS_8 at the start of the longer edge keeps that offset exactly
    assertEquals( Integer.valueOf( LabelPositionModel.POS_8 ), label.getModelParameter() );
    assertEquals( before, labelOffset( g, e, label ) );
    assertNull( g.getDataProvider( LabelLayoutKeys.edgeLabelKey ) );

    // a label in the middle of the edge moves to the candidate nearest its old offset: the start
    g.setCenter( a, 0, 0 );
    label.setModelParameter( Integer.valueOf( LabelPositionModel.POS_2 ) );
    before = labelOffset( g, e, label );
    placer.doLayout( g );
    Point after = labelOffset( g, e, label );
    assertEquals( Integer.valueOf( LabelPositionModel.POS_1 ), label.getModelParameter() );
    assertTrue( after.distanceTo( before ) < 100, before + " " + after );
  }

  private static Point labelOffset( LayoutGraph g, Edge e, EdgeLabelLayout label )
  {
    Point p = label.getLabelModel().computePortPoint( label.getBox(), g.getEdgePath( e ),
        g.getNodeLayout( e.getSource() ), g.getNodeLayout( e.getTarget() ), label.getModelParameter() );
    return new Point( p.x - g.getCenterX( e.getSource() ), p.y - g.getCenterY( e.getSource() ) );
  }
}
