package app.labellayout;

import java.awt.Rectangle;
import java.util.Vector;

import app.core.Cursor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import geom.Dimension2D;
import geom.Point;
import geom.PointPath;
import geom.Rectangle2;

/**
 * A graph with a layout: every node has a box (NodeLayout), every edge a path (EdgePath) made of
 * two ports relative to the node centers and absolute bends, and nodes and edges may carry
 * labels. Subclasses store these; everything else here is built on the six accessors.
 */
public abstract class LayoutGraph extends Graph implements GraphSnapshot {

	protected LayoutGraph() {
	}

	// ---- the stored layout

	/** The box of the node. */
	public abstract NodeLayout getLayout( Node node );

	/** The path of the edge. */
	public abstract EdgePath getEdgeBends( Edge edge );

	/** The labels of the node. */
	public abstract LabelPlacement2[] getNodePorts( Node node );

	/** The labels of the edge. */
	public abstract EdgeLabelLayout[] getEdgePorts( Edge edge );

	/** The node that owns the label. */
	public abstract Node getNodeForPort( LabelPlacement2 label );

	/** The edge that owns the label. */
	public abstract Edge getEdgeForPort( EdgeLabelLayout label );

	public NodeLayout getNodeLayout( Object node ) {
		return getLayout( (Node) node );
	}

	public EdgePath getEdgePath( Object edge ) {
		return getEdgeBends( (Edge) edge );
	}

	public LabelPlacement2[] getNodePorts( Object node ) {
		return getNodePorts( (Node) node );
	}

	public EdgeLabelLayout[] getEdgePorts( Object edge ) {
		return getEdgePorts( (Edge) edge );
	}

	public NodeLayout layoutOf( Node node ) { return getLayout( node ); }
	public NodeLayout getLayoutOf( Node node ) { return getLayout( node ); }
	public EdgePath getEdgeLayout( Edge edge ) { return getEdgeBends( edge ); }
	public EdgePath getPath( Edge edge ) { return getEdgeBends( edge ); }
	public EdgePath getEdgePathLayout( Edge edge ) { return getEdgeBends( edge ); }
	public EdgePath pathOf( Edge edge ) { return getEdgeBends( edge ); }
	public EdgePath getRoute( Edge edge ) { return getEdgeBends( edge ); }
	public LabelPlacement2[] getNodeLabels( Node node ) { return getNodePorts( node ); }
	public LabelPlacement2[] getNodeLabelLayouts( Node node ) { return getNodePorts( node ); }
	public LabelPlacement2[] getLabelPlacements( Node node ) { return getNodePorts( node ); }
	public EdgeLabelLayout[] getEdgeLabels( Edge edge ) { return getEdgePorts( edge ); }
	public EdgeLabelLayout[] getEdgeLabelLayouts( Edge edge ) { return getEdgePorts( edge ); }
	public Node getOwnerNode( LabelPlacement2 label ) { return getNodeForPort( label ); }
	public Node nodeOf( LabelPlacement2 label ) { return getNodeForPort( label ); }
	public Node findNode( LabelPlacement2 label ) { return getNodeForPort( label ); }
	public Node getLabelNode( LabelPlacement2 label ) { return getNodeForPort( label ); }
	public Edge getEdge( EdgeLabelLayout label ) { return getEdgeForPort( label ); }
	public Edge getLabelEdge( EdgeLabelLayout label ) { return getEdgeForPort( label ); }
	public Edge edgeOf( EdgeLabelLayout label ) { return getEdgeForPort( label ); }
	public Edge findEdge( EdgeLabelLayout label ) { return getEdgeForPort( label ); }

	// ---- node geometry

	/** The x coordinate of the upper-left corner of the node. */
	public double getX( Node node ) {
		return getLayout( node ).getX();
	}

	public double getNodeX( Node node ) { return getX( node ); }
	public double getCoordinate( Node node ) { return getX( node ); }

	/** The y coordinate of the upper-left corner of the node. */
	public double getY( Node node ) {
		return getLayout( node ).getY();
	}

	public double getNodeY( Node node ) { return getY( node ); }

	public double getWidth( Node node ) {
		return getLayout( node ).getWidth();
	}

	public double width( Node node ) { return getWidth( node ); }
	public double nodeWidth( Node node ) { return getWidth( node ); }

	public double getHeight( Node node ) {
		return getLayout( node ).getHeight();
	}

	public double height( Node node ) { return getHeight( node ); }
	public double nodeHeight( Node node ) { return getHeight( node ); }
	public double getDepth( Node node ) { return getHeight( node ); }

	public double getCenterX( Node node ) {
		NodeLayout nl = getLayout( node );
		return nl.getX() + 0.5 * nl.getWidth();
	}

	public double getNodeOffsetX( Node node ) { return getCenterX( node ); }

	public double getCenterY( Node node ) {
		NodeLayout nl = getLayout( node );
		return nl.getY() + 0.5 * nl.getHeight();
	}

	public double getNodeOffsetY( Node node ) { return getCenterY( node ); }

	public Point getCenter( Node node ) {
		return new Point( getCenterX( node ), getCenterY( node ) );
	}

	public Point getNodeCenter( Node node ) { return getCenter( node ); }
	public Point getPosition( Node node ) { return getCenter( node ); }

	/** The upper-left corner of the node. */
	public Point getLocation( Node node ) {
		NodeLayout nl = getLayout( node );
		return new Point( nl.getX(), nl.getY() );
	}

	public Point getNodeLocation( Node node ) { return getLocation( node ); }

	public Dimension2D getSize( Node node ) {
		NodeLayout nl = getLayout( node );
		return new Dimension2D( nl.getWidth(), nl.getHeight() );
	}

	public Dimension2D getNodeSize( Node node ) { return getSize( node ); }
	public Dimension2D getBounds( Node node ) { return getSize( node ); }

	/** The box of the node as a rectangle. */
	public Rectangle2 getNodeBox( Node node ) {
		NodeLayout nl = getLayout( node );
		return new Rectangle2( nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight() );
	}

	public Rectangle2 boundsOf( Node node ) { return getNodeBox( node ); }
	public Rectangle2 getBox( Node node ) { return getNodeBox( node ); }
	public Rectangle2 getNodeBoundable( Node node ) { return getNodeBox( node ); }

	/** Moves the upper-left corner of the node to (x, y). */
	public void setLocation( Node node, double x, double y ) {
		getLayout( node ).setLocation( x, y );
	}

	public void setLocation( Node node, Point p ) {
		setLocation( node, p.x, p.y );
	}

	public void setNodeLocation( Node node, Point p ) { setLocation( node, p ); }
	public void setCoordinates( Node node, double x, double y ) { setLocation( node, x, y ); }
	public void setNodeCoordinates( Node node, double x, double y ) { setLocation( node, x, y ); }
	public void setNodeCoords( Node node, double x, double y ) { setLocation( node, x, y ); }
	public void setCoordinate( Node node, double x, double y ) { setLocation( node, x, y ); }

	/** Moves the node so that its center is at (x, y). */
	public void setCenter( Node node, double x, double y ) {
		NodeLayout nl = getLayout( node );
		nl.setLocation( x - 0.5 * nl.getWidth(), y - 0.5 * nl.getHeight() );
	}

	public void setCenter( Node node, Point p ) {
		setCenter( node, p.x, p.y );
	}

	public void setNodeCenter( Node node, double x, double y ) { setCenter( node, x, y ); }
	public void setNodeCenter( Node node, Point p ) { setCenter( node, p ); }

	/** Gives the node a new size; its upper-left corner stays. */
	public void setSize( Node node, double width, double height ) {
		getLayout( node ).setSize( width, height );
	}

	public void setSize( Node node, Dimension2D size ) {
		setSize( node, size.width, size.height );
	}

	public void setNodeSize( Node node, Dimension2D size ) { setSize( node, size ); }

	/** Moves the node by (dx, dy). */
	public void moveBy( Node node, double dx, double dy ) {
		NodeLayout nl = getLayout( node );
		nl.setLocation( nl.getX() + dx, nl.getY() + dy );
	}

	public void setNodeOffset( Node node, double dx, double dy ) { moveBy( node, dx, dy ); }

	/** Puts the node at the origin with zero size. */
	public void resetNodeLayout( Node node ) {
		NodeLayout nl = getLayout( node );
		nl.setSize( 0, 0 );
		nl.setLocation( 0, 0 );
	}

	// ---- edge geometry

	/** The source port of the edge, relative to the center of the source node. */
	public Point getSourcePoint( Edge edge ) {
		return getEdgeBends( edge ).getSourcePoint();
	}

	public Point getSourcePointRel( Edge edge ) { return getSourcePoint( edge ); }
	public Point getSourcePort( Edge edge ) { return getSourcePoint( edge ); }
	public Point getSourceAnchor( Edge edge ) { return getSourcePoint( edge ); }
	public Point getEdgeAnchor( Edge edge ) { return getSourcePoint( edge ); }
	public Point getPortOffset( Edge edge ) { return getSourcePoint( edge ); }
	public Point sourcePortOffset( Edge edge ) { return getSourcePoint( edge ); }
	public Point sourceOffset( Edge edge ) { return getSourcePoint( edge ); }
	public Point getPortPoint( Edge edge ) { return getSourcePoint( edge ); }
	public Point getEdgeOffset( Edge edge ) { return getSourcePoint( edge ); }

	/** The target port of the edge, relative to the center of the target node. */
	public Point getTargetPoint( Edge edge ) {
		return getEdgeBends( edge ).getTargetPoint();
	}

	public Point getTargetPointRel( Edge edge ) { return getTargetPoint( edge ); }
	public Point getTargetPort( Edge edge ) { return getTargetPoint( edge ); }
	public Point getTargetAnchor( Edge edge ) { return getTargetPoint( edge ); }
	public Point targetPortOffset( Edge edge ) { return getTargetPoint( edge ); }
	public Point targetOffset( Edge edge ) { return getTargetPoint( edge ); }

	/** The port where a tree edge leaves or enters the node, relative to its center: the center. */
	public Point getOutAnchor( Node node ) { return new Point( 0, 0 ); }
	public Point getInAnchor( Node node ) { return getOutAnchor( node ); }

	public void setSourcePoint( Edge edge, Point p ) {
		getEdgeBends( edge ).setSourcePoint( p );
	}

	public void setSourcePointRel( Edge edge, Point p ) { setSourcePoint( edge, p ); }
	public void setSourcePort( Edge edge, Point p ) { setSourcePoint( edge, p ); }
	public void setSourceAnchor( Edge edge, Point p ) { setSourcePoint( edge, p ); }
	public void setEdgeAnchor( Edge edge, Point p ) { setSourcePoint( edge, p ); }
	public void setSourcePortOffset( Edge edge, Point p ) { setSourcePoint( edge, p ); }
	public void setSourceOffset( Edge edge, Point p ) { setSourcePoint( edge, p ); }

	public void setTargetPoint( Edge edge, Point p ) {
		getEdgeBends( edge ).setTargetPoint( p );
	}

	public void setTargetPointRel( Edge edge, Point p ) { setTargetPoint( edge, p ); }
	public void setTargetPort( Edge edge, Point p ) { setTargetPoint( edge, p ); }
	public void setTargetAnchor( Edge edge, Point p ) { setTargetPoint( edge, p ); }
	public void setTargetPortOffset( Edge edge, Point p ) { setTargetPoint( edge, p ); }
	public void setTargetOffset( Edge edge, Point p ) { setTargetPoint( edge, p ); }

	/** The source port of the edge in absolute coordinates. */
	public Point getSourcePointAbs( Edge edge ) {
		Point p = getSourcePoint( edge );
		return new Point( getCenterX( edge.getSource() ) + p.x, getCenterY( edge.getSource() ) + p.y );
	}

	public Point getSourceLocation( Edge edge ) { return getSourcePointAbs( edge ); }
	public Point getSourceCoord( Edge edge ) { return getSourcePointAbs( edge ); }
	public Point getEdgeLocation( Edge edge ) { return getSourcePointAbs( edge ); }

	/** The target port of the edge in absolute coordinates. */
	public Point getTargetPointAbs( Edge edge ) {
		Point p = getTargetPoint( edge );
		return new Point( getCenterX( edge.getTarget() ) + p.x, getCenterY( edge.getTarget() ) + p.y );
	}

	/** The x extent of the edge from its source port to its target port. */
	public double getEdgeX( Edge edge ) {
		return getTargetPointAbs( edge ).x - getSourcePointAbs( edge ).x;
	}

	/** The y extent of the edge from its source port to its target port. */
	public double getEdgeY( Edge edge ) {
		return getTargetPointAbs( edge ).y - getSourcePointAbs( edge ).y;
	}

	public Point getTargetLocation( Edge edge ) { return getTargetPointAbs( edge ); }
	public Point getTargetCoord( Edge edge ) { return getTargetPointAbs( edge ); }
	public Point getEdgeEnd( Edge edge ) { return getTargetPointAbs( edge ); }

	/** Sets the source port from an absolute point. */
	public void setSourcePointAbs( Edge edge, Point p ) {
		setSourcePoint( edge, new Point( p.x - getCenterX( edge.getSource() ), p.y - getCenterY( edge.getSource() ) ) );
	}

	public void setSourceLocation( Edge edge, Point p ) { setSourcePointAbs( edge, p ); }
	public void setSourceCoord( Edge edge, Point p ) { setSourcePointAbs( edge, p ); }

	/** Sets the target port from an absolute point. */
	public void setTargetPointAbs( Edge edge, Point p ) {
		setTargetPoint( edge, new Point( p.x - getCenterX( edge.getTarget() ), p.y - getCenterY( edge.getTarget() ) ) );
	}

	public void setTargetLocation( Edge edge, Point p ) { setTargetPointAbs( edge, p ); }
	public void setTargetCoord( Edge edge, Point p ) { setTargetPointAbs( edge, p ); }

	/** Sets both ports from absolute points. */
	public void setEndPoints( Edge edge, Point source, Point target ) {
		setSourcePointAbs( edge, source );
		setTargetPointAbs( edge, target );
	}

	/** The bends of the edge, absolute, in a new list. */
	public DoublyLinkedList getBends( Edge edge ) {
		EdgePath path = getEdgeBends( edge );
		DoublyLinkedList bends = new DoublyLinkedList();
		for( int i = 0; i < path.getPointCount(); i++ ) {
			bends.add( path.getPoint( i ) );
		}
		return bends;
	}

	public DoublyLinkedList getBendList( Edge edge ) { return getBends( edge ); }
	public DoublyLinkedList getBendPoints( Edge edge ) { return getBends( edge ); }
	public DoublyLinkedList bendsOf( Edge edge ) { return getBends( edge ); }
	public DoublyLinkedList getPoints( Edge edge ) { return getBends( edge ); }

	/** The whole path of the edge, absolute: the source port, the bends and the target port. */
	public DoublyLinkedList getPathPoints( Edge edge ) {
		DoublyLinkedList points = getBends( edge );
		points.addFirst( getSourcePointAbs( edge ) );
		points.addLast( getTargetPointAbs( edge ) );
		return points;
	}

	/** The whole path of the edge as a point path. */
	public PointPath getBendPath( Edge edge ) {
		return new PointPath( new Vector( getPathPoints( edge ) ) );
	}

	/**
	 * Sets the whole path of the edge from absolute points: the first is the source port, the
	 * last the target port and those in between are the bends.
	 */
	public void setPathPoints( Edge edge, DoublyLinkedList points ) {
		DoublyLinkedList bends = new DoublyLinkedList( points );
		setSourcePointAbs( edge, (Point) bends.removeFirst() );
		setTargetPointAbs( edge, (Point) bends.removeLast() );
		setBends( edge, bends );
	}

	/** A cursor over the bends of the edge. */
	public Cursor getBendCursor( Edge edge ) {
		return getBends( edge ).cursor();
	}

	/** Replaces the bends of the edge by the given absolute points; the ports stay. */
	public void setBends( Edge edge, DoublyLinkedList bends ) {
		EdgePath path = getEdgeBends( edge );
		path.clearPoints();
		for( Object o : bends ) {
			Point p = (Point) o;
			path.addPoint( p.x, p.y );
		}
	}

	public void setPath( Edge edge, DoublyLinkedList bends ) { setBends( edge, bends ); }
	public void setBendList( Edge edge, DoublyLinkedList bends ) { setBends( edge, bends ); }
	public void setEdgeBends( Edge edge, DoublyLinkedList bends ) { setBends( edge, bends ); }
	public void updateBendList( Edge edge, DoublyLinkedList bends ) { setBends( edge, bends ); }
	public void setPoints( Edge edge, DoublyLinkedList bends ) { setBends( edge, bends ); }

	/** Replaces the bends of the edge by the points of the path; the ports stay. */
	public void setBends( Edge edge, PointPath bends ) {
		EdgePath path = getEdgeBends( edge );
		path.clearPoints();
		for( Point p : bends.toArray() ) {
			path.addPoint( p.x, p.y );
		}
	}

	public void setEdgePath( Edge edge, PointPath bends ) { setBends( edge, bends ); }

	/** Removes all bends of the edge. */
	public void clearBends( Edge edge ) {
		getEdgeBends( edge ).clearPoints();
	}

	public void resetBends( Edge edge ) { clearBends( edge ); }
	public void removeBends( Edge edge ) { clearBends( edge ); }
	public void clearEdgeLayout( Edge edge ) { clearBends( edge ); }

	/** Appends a bend to the edge. */
	public void addBend( Edge edge, Point p ) {
		getEdgeBends( edge ).addPoint( p.x, p.y );
	}

	public void setBendPosition( Edge edge, Point p ) { addBend( edge, p ); }

	/** The first bend of the edge, or null. */
	public Point firstBend( Edge edge ) {
		EdgePath path = getEdgeBends( edge );
		return path.getPointCount() > 0 ? path.getPoint( 0 ) : null;
	}

	/** The last bend of the edge, or null. */
	public Point lastBend( Edge edge ) {
		EdgePath path = getEdgeBends( edge );
		return path.getPointCount() > 0 ? path.getPoint( path.getPointCount() - 1 ) : null;
	}

	public boolean hasBends( Edge edge ) {
		return getEdgeBends( edge ).getPointCount() > 0;
	}

	/** The number of bends of all edges. */
	public int getBendCount() {
		int count = 0;
		for( EdgeCursor ec = edges(); ec.ok(); ec.next() ) {
			count += getEdgeBends( ec.edge() ).getPointCount();
		}
		return count;
	}

	// ---- the whole layout

	/**
	 * The smallest integer rectangle holding all node boxes, bends and ports; (0, 0, -1, -1) for a
	 * graph without nodes.
	 */
	public Rectangle getBoundingBox() {
		if( nodeCount() == 0 ) {
			return new Rectangle( 0, 0, -1, -1 );
		}
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		for( Segment nc = nodes(); nc.ok(); nc.next() ) {
			NodeLayout nl = getLayout( nc.node() );
			minX = Math.min( minX, nl.getX() );
			minY = Math.min( minY, nl.getY() );
			maxX = Math.max( maxX, nl.getX() + nl.getWidth() );
			maxY = Math.max( maxY, nl.getY() + nl.getHeight() );
		}
		for( EdgeCursor ec = edges(); ec.ok(); ec.next() ) {
			Edge e = ec.edge();
			EdgePath path = getEdgeBends( e );
			Point[] ends = { getSourcePointAbs( e ), getTargetPointAbs( e ) };
			for( int i = 0; i < ends.length + path.getPointCount(); i++ ) {
				Point p = i < ends.length ? ends[i] : path.getPoint( i - ends.length );
				minX = Math.min( minX, p.x );
				minY = Math.min( minY, p.y );
				maxX = Math.max( maxX, p.x );
				maxY = Math.max( maxY, p.y );
			}
		}
		int x = (int) Math.floor( minX );
		int y = (int) Math.floor( minY );
		return new Rectangle( x, y, (int) Math.ceil( maxX ) - x, (int) Math.ceil( maxY ) - y );
	}

	public Rectangle getBounds() { return getBoundingBox(); }
}
