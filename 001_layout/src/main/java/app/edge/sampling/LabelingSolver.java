package app.edge.sampling;

import app.core.Cursor;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.core.Segment;
import app.labellayout.EdgeLabelLayout;
import app.labellayout.LabelPlacement2;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import app.labellayout.PlacedLabel;
import app.labellayout.PlacedLabelVariant;
import app.labellayout.LabelCandidate;
import geom.EdgeIterator;
import geom.Point;
import geom.Rectangle2;

/**
 * Refines a finished labeling. Rounds run with a move distance that starts at the maximum
 * distance and shrinks by the step size down to the minimum distance. In each round every
 * selected label takes, among the positions its label model allows within that distance of its
 * current position, the one with the lowest conflict cost, if that is lower than its current
 * cost. Conflicts are overlaps with the other labels, and, where enabled, with the node boxes and
 * the edge segments other than the label's own. With free placement, boxes shifted by the move
 * distance are offered to the label model too, which turns them into the nearest parameter it
 * has. Labels are only moved by their model parameter, so each ends where its model puts it.
 */
class LabelingSolver
{
  private double stepSize = 5;
  private double maxDistance = 35;
  private double minDistance = 5;
  private boolean avoidNodes = true;
  private boolean avoidEdges = true;
  private boolean freePlacement = false;

  private LayoutGraph graph;
  /** The selected labels, node labels first, then edge labels. */
  private Object[] labels;
  /** The current box of every label of the graph, indexed like labels. */
  private Rectangle2[] boxes;

  public void setStepSize( double stepSize )
  {
    this.stepSize = stepSize;
  }

  public void setCoolingFactor( int stepSize ) { setStepSize( stepSize ); }

  public void setMaxDistance( double maxDistance )
  {
    this.maxDistance = maxDistance;
  }

  public void setTemperature( int maxDistance ) { setMaxDistance( maxDistance ); }

  public void setMinDistance( double minDistance )
  {
    this.minDistance = minDistance;
  }

  public void setMinTemperature( int minDistance ) { setMinDistance( minDistance ); }

  public void setAvoidNodes( boolean avoidNodes )
  {
    this.avoidNodes = avoidNodes;
  }

  public void setUseGreedyStart( boolean avoidNodes ) { setAvoidNodes( avoidNodes ); }

  public void setAvoidEdges( boolean avoidEdges )
  {
    this.avoidEdges = avoidEdges;
  }

  public void setAllowRemoval( boolean avoidEdges ) { setAvoidEdges( avoidEdges ); }

  public void setFreePlacement( boolean freePlacement )
  {
    this.freePlacement = freePlacement;
  }

  public void setVerbose( boolean freePlacement ) { setFreePlacement( freePlacement ); }

  /**
   * Moves the labels selected by the map (all labels if it is null) to better positions of their
   * models.
   */
  public void solve( LayoutGraph graph, DataMap2 selection )
  {
    this.graph = graph;
    DoublyLinkedList all = new DoublyLinkedList();
    for( Segment nodes = graph.nodes(); nodes.ok(); nodes.next() )
    {
      LabelPlacement2[] nodeLabels = graph.getNodeLabels( nodes.node() );
      for( int i = 0; i < nodeLabels.length; i++ ) all.add( nodeLabels[i] );
    }
    for( EdgeCursor edges = graph.edges(); edges.ok(); edges.next() )
    {
      EdgeLabelLayout[] edgeLabels = graph.getEdgeLabels( edges.edge() );
      for( int i = 0; i < edgeLabels.length; i++ ) all.add( edgeLabels[i] );
    }
    labels = all.toArray();
    boxes = new Rectangle2[labels.length];
    for( int i = 0; i < labels.length; i++ )
    {
      boxes[i] = currentBox( labels[i] );
    }

    for( double distance = maxDistance; distance >= minDistance; distance -= stepSize )
    {
      for( int i = 0; i < labels.length; i++ )
      {
        if( selection == null || selection.contains( labels[i] ) )
        {
          improve( i, distance );
        }
      }
    }
    this.graph = null;
    labels = null;
    boxes = null;
  }

  public void generate( LayoutGraph graph, DataMap2 selection ) { solve( graph, selection ); }

  /** Moves label i to its cheapest allowed position within the distance, if that is cheaper. */
  private void improve( int i, double distance )
  {
    double best = cost( i, boxes[i] );
    PlacedLabel bestCandidate = null;
    for( Cursor cursor = candidates( i, distance ).cursor(); cursor.ok(); cursor.next() )
    {
      PlacedLabel candidate = (PlacedLabel) cursor.current();
      if( Point.distance( candidate.getLocation(), boxes[i].getLocation() ) > distance ) continue;
      double cost = cost( i, candidate.getBox() );
      if( cost < best )
      {
        best = cost;
        bestCandidate = candidate;
      }
    }
    if( bestCandidate != null )
    {
      bestCandidate.commit();
      boxes[i] = bestCandidate.getBox();
    }
  }

  /** The model's positions of label i, with free placement also the snapped shifted boxes. */
  private DoublyLinkedList candidates( int i, double distance )
  {
    Object label = labels[i];
    DoublyLinkedList result;
    if( label instanceof LabelPlacement2 )
    {
      LabelPlacement2 nodeLabel = (LabelPlacement2) label;
      NodeLayout layout = graph.getLayout( graph.getOwnerNode( nodeLabel ) );
      result = nodeLabel.getModel().generateCandidates( nodeLabel, layout );
      for( int d = 0; freePlacement && d < 8; d++ )
      {
        Object params = nodeLabel.getModel().findBestParams( shifted( boxes[i], d, distance ), layout );
        Point p = nodeLabel.getModel().getLabelPosition( nodeLabel.getBox(), layout, params );
        result.add( new PlacedLabelVariant( p, nodeLabel.getBox(), params, nodeLabel ) );
      }
    }
    else
    {
      EdgeLabelLayout edgeLabel = (EdgeLabelLayout) label;
      Edge edge = graph.getEdge( edgeLabel );
      NodeLayout source = graph.getLayout( edge.getSource() );
      NodeLayout target = graph.getLayout( edge.getTarget() );
      result = edgeLabel.getModel().computePortPoints( edgeLabel, graph.getPath( edge ), source, target );
      for( int d = 0; freePlacement && d < 8; d++ )
      {
        Object params = edgeLabel.getModel().computePortData( shifted( boxes[i], d, distance ), graph.getPath( edge ), source, target );
        Point p = edgeLabel.getModel().computePortPoint( edgeLabel.getBox(), graph.getPath( edge ), source, target, params );
        result.add( new LabelCandidate( p, edgeLabel.getBox(), params, edgeLabel ) );
      }
    }
    return result;
  }

  /** The box moved by the distance in one of eight directions, counted around from east. */
  private static Rectangle2 shifted( Rectangle2 box, int direction, double distance )
  {
    double angle = direction * Math.PI / 4;
    return new Rectangle2( box.x + distance * Math.cos( angle ), box.y + distance * Math.sin( angle ), box.width, box.height );
  }

  /** Where label i stands now: its model's position for its parameter, or for the default one. */
  private Rectangle2 currentBox( Object label )
  {
    Point p;
    Rectangle2 size;
    if( label instanceof LabelPlacement2 )
    {
      LabelPlacement2 nodeLabel = (LabelPlacement2) label;
      Object params = nodeLabel.getUserData() != null ? nodeLabel.getUserData() : nodeLabel.getModel().getDefaultParams();
      size = nodeLabel.getBox();
      p = nodeLabel.getModel().getLabelPosition( size, graph.getLayout( graph.getOwnerNode( nodeLabel ) ), params );
    }
    else
    {
      EdgeLabelLayout edgeLabel = (EdgeLabelLayout) label;
      Edge edge = graph.getEdge( edgeLabel );
      Object params = edgeLabel.getUserData() != null ? edgeLabel.getUserData() : edgeLabel.getModel().getDefaultValue();
      size = edgeLabel.getBox();
      p = edgeLabel.getModel().computePortPoint( size, graph.getPath( edge ), graph.getLayout( edge.getSource() ),
                                                 graph.getLayout( edge.getTarget() ), params );
    }
    return new Rectangle2( p, size );
  }

  /**
   * The overlap ratios of the box with the other labels, plus, where enabled, its overlap ratios
   * with the node boxes except the label's own node and one for each crossed segment of an edge
   * other than the label's own.
   */
  private double cost( int i, Rectangle2 box )
  {
    double cost = 0;
    for( int j = 0; j < boxes.length; j++ )
    {
      if( j != i ) cost += LabelCostCalculator.overlapRatio( box, boxes[j] );
    }
    Node ownNode = labels[i] instanceof LabelPlacement2 ? graph.getOwnerNode( (LabelPlacement2) labels[i] ) : null;
    Edge ownEdge = labels[i] instanceof EdgeLabelLayout ? graph.getEdge( (EdgeLabelLayout) labels[i] ) : null;
    for( Segment nodes = graph.nodes(); avoidNodes && nodes.ok(); nodes.next() )
    {
      if( nodes.node() != ownNode ) cost += LabelCostCalculator.overlapRatio( box, graph.getNodeBox( nodes.node() ) );
    }
    for( EdgeCursor edges = graph.edges(); avoidEdges && edges.ok(); edges.next() )
    {
      if( edges.edge() == ownEdge ) continue;
      for( EdgeIterator segments = graph.getBendPath( edges.edge() ).segments(); segments.valid(); segments.next() )
      {
        if( segments.current().intersects( box ) ) cost += 1;
      }
    }
    return cost;
  }
}
