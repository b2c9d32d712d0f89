package app.layout.ports;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import app.core.Edge;
import app.core.Node;
import app.labellayout.EdgePath;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import geom.Point;
import geom.Segment2;
import app.layout.ports.EdgeRouter.RouteResult;

/**
 * Places the port label boxes of a node in a row or column next to
 * the label box of the node.
 * <p>Depending on the mode, the edge paths of the ports get one or two
 * points: the first one is determined by the edge offset, the second
 * one is aligned to the port label box (in horizontal or vertical
 * direction).</p>
 */
public class PortLabelLayout extends BaseLayouter implements Placer, Cloneable {
	public static final byte
	      ALIGN_CENTER2 = 1,
		  ALIGN_JUSTIFY2 = 3,
	      ALIGN_END2 = 2,
		  ALIGN_START2 = 0;
	/**
	 * Values for {@link #setPosition(byte)}: how the row or column of
	 * port labels is aligned to the label box of the node.
	 */
	public static final byte 
			POS_ABOVE = 0;
	public static final byte 
	    	POS_TOP = 1;
	public static final byte 
    		POS_CENTER = 2;
	public static final byte 
			POS_CENTER_LINE = 3;
	public static final byte 
			POS_BOTTOM = 4;
	public static final byte 
			POS_BELOW = 5;
	public static final byte
			POS_BELOW_PORT = 6;
	public static final byte
			POS_ABOVE_PORT = 7;
	
	/**
	 * Specifies to add an edge path with two points.
	 */
	public static final byte
			MODE_X =1;
	/**
	 * Specifies to add an edge path with a single point.
	 */
	public static final byte
			MODE_Y = 2;
		
	/**
	 * Specifies to leave the edge paths untouched.
	 */
	public static final byte
			MODE_HIDDEN = 3;
	/**
	 * Specifies to clear the edge paths without adding points.
	 */
	public static final byte
			MODE_FREE = 4;
	
	/**
	 * The strategy to use for placement of the port labels
	 * on the node border.
	 * @see #setPlacement(byte)
	 */
	private byte placement = POS_ABOVE;
	/**
	 * Specifies where the labels are placed along their main axis.
	 * @see #setPosition(byte)
	 */
	private byte position = POS_TOP;
	/**
	 * Specifies how the edge paths of the ports are built.
	 * @see #setMode(byte)
	 */
	private byte mode = MODE_X;
	
	
	/**
	 * The gap between the port labels along the vertical axis.
	 */
	private double verticalGap;
	
	/**
	 * The gap between the port labels along the horizontal axis.
	 */
	private double horizontalGap;
	
	
	/**
	 * Creates a port label layout with default settings and gaps of 40.
	 */
	public PortLabelLayout() {
		this(POS_ABOVE, 40, 40);
	}

	/**
	 * Defaults to POS_CENTER and MODE_X.
	 */
	public PortLabelLayout(byte placement, double verticalGap, double horizontalGap) {
		this(placement, POS_CENTER, MODE_X, verticalGap, horizontalGap);
	}
	
	public PortLabelLayout(byte placement, byte position, double verticalGap, double horizontalGap) {
		this(placement, position, MODE_X, verticalGap, horizontalGap);
	}

	/**
	 * Creates a port label layout with specific configuration.
	 */
	public PortLabelLayout(byte placement, byte position, byte mode, 
			double verticalGap, double horizontalGap) {
		this.placement = placement;
		this.position = position; 
		this.mode = mode;
		this.verticalGap = verticalGap;
		this.horizontalGap = horizontalGap;
	}
	
	/**
	 * Creates the label box of the given node and arranges the port
	 * label boxes of its outgoing edges in a row or column according to
	 * {@link #placement} and {@link #position}.
	 */
	protected RouteResult createData(Node node, byte side) {
		NodeLayout nl = layoutGraph.getNodeLayout(node);
		RouteResult source = null;
		if (node.getOutDegree() == 0) {
			source = getSourceData(node);
		} else {
			// union of all port label boxes
			RouteResult acc = null;
			source = getSourceData(node);
			// coordinate of the middle port label(s)
			double assistantCenterX = 0, assistantCenterY = 0;
			Rectangle2D sourceBounds = source.getBounds();
			// the new offsets of the source box
			double offsetX = 0, offsetY = 0;
			// reference line the boxes are aligned to
			Segment2 range = null; 
			Segment2 prevBox = null; 
			// index of the middle edge
			int iCenter;
			// temporary shift
			double s;
			
			// Placements 0 and 2 lay the port boxes out in a row along x. Every other value,
			// including 1, 3 and unknown ones, takes the column branch below. The reference line
			// range lies at coordinate 0, and the source box and the port boxes are shifted by
			// half of verticalGap, with opposite signs, relative to it.
			if (placement == 2 || placement == 0) {
				range = new Segment2(-Double.MAX_VALUE, 
						Double.MAX_VALUE,
						0);
				boolean below = placement == 0;
				// if we have an odd degree => iCenter = (degree-1)/2
				// even degree => iCenter = n/2-1
				iCenter = node.getOutDegree() % 2 == 1 ? 
							(node.getOutDegree()-1) / 2 : 
							node.getOutDegree() / 2 - 1;
				// With an even degree the center is the mean of edges iCenter and iCenter+1. For
				// example, degree 4 averages the X of indices 1 and 2, while degree 5 takes index
				// 2 alone.
				boolean even = (node.getOutDegree() % 2) == 0;
				if (below) {
					source.translate(0, 
							source.getSegment(2)
								.distanceTo(range)-verticalGap*0.5);
				} else {
					source.translate(0, 
							-range.distanceTo(source.getSegment(
									0)) + verticalGap*0.5);
				}
				
				// process edges incident with their port labels
				Edge e; int i = 0;
				double maxX = -Double.MAX_VALUE, minX = Double.MAX_VALUE;
				RouteResult edgeBox;
				// Edges are visited from getFirstOutEdge through nextOutEdge. The index i and
				// iCenter refer to this order, and the boxes are laid out in it.
				for (e = node.getFirstOutEdge(); e != null; 
						 e = e.nextOutEdge(), ++i) {
					edgeBox = getPortData(e.getTarget());
					
					if (below) {
						s = -range.distanceTo(edgeBox.getSegment(0))
								+verticalGap*0.5;
						edgeBox.translate(0, s);
					} else {
						s = edgeBox.getSegment(2).distanceTo(range) 
								-verticalGap*0.5;
						edgeBox.translate(0, s);
					}
					edgeBox.advanceTo(
							edgeBox.getX(), 0);
					// The first box only fixes prevBox. Each later box is shifted so that
					// horizontalGap separates it from prevBox, and prevBox is then extended over
					// it, so the boxes never overlap along the row.
					if (prevBox == null) {
						// first box
						prevBox = edgeBox.getSegment(1);
					} else {
						s = -prevBox.distanceTo(edgeBox.getSegment(3)) 
							+ horizontalGap;
						edgeBox.translate(s, 0);
						prevBox.extendTo(edgeBox.getSegment(1));
					}
					minX = Math.min(minX, edgeBox.getX());
					maxX = Math.max(maxX, edgeBox.getX());
					
					// acc is the first port box itself, so later addBox calls enlarge that box
					// into the union of all port boxes.
					if (acc == null) {
						acc = edgeBox; 
					} else {
						acc.addBox(edgeBox);
					}
					if (even) {
						if (i == iCenter) {
							assistantCenterX = edgeBox.getX();
						} else if (i == iCenter+1) {
							assistantCenterX = 
								(assistantCenterX + edgeBox.getX()) * 0.5;
						}
					} else {
						if (i == iCenter) {
							assistantCenterX = edgeBox.getX();
						}
					}
					
					clearEdgeState(null, edgeBox, e);
				}
				switch (position) {
				case POS_TOP:
					offsetX = acc.getMaxX()-sourceBounds.getX();
					break;
				case POS_CENTER_LINE:
					offsetX = assistantCenterX-sourceBounds.getCenterX();
					break;
				case POS_BOTTOM:
					offsetX = acc.getMinX()-sourceBounds.getMaxX();
					break;
				case POS_ABOVE:
					offsetX = acc.getMaxX()-sourceBounds.getMaxX()-horizontalGap;
					break;
				case POS_ABOVE_PORT:
					offsetX = acc.getMaxX()-sourceBounds.getMaxX()-horizontalGap;
					// The _PORT variants also move the source box by the negated node offset on
					// the other axis.
					offsetY = -layoutGraph.getNodeOffsetY(node);
					break;
				case POS_BELOW:
					offsetX = acc.getMinX()-sourceBounds.getMinX()+horizontalGap;
					break;
				case POS_BELOW_PORT:
					offsetX = acc.getMinX()-sourceBounds.getMinX()+horizontalGap;
					offsetY = -layoutGraph.getNodeOffsetY(node);
					break;
				// POS_CENTER and any unrecognised value center the source box on the span of the
				// port boxes.
				case POS_CENTER:
				default:
					offsetX = (acc.getMinX()+acc.getMaxX()) * .5
							-sourceBounds.getCenterX();
				}
				// shift all components
				source.translate(offsetX, offsetY);
				source.addBox(acc);
			} else {
				// This branch mirrors the row branch with the axes swapped, so verticalGap
				// separates the boxes and horizontalGap sets the distance from the line.
				range = new Segment2(-Double.MAX_VALUE, 
						Double.MAX_VALUE,
						0);
				iCenter = node.getOutDegree() % 2 == 1 ? 
						(node.getOutDegree()-1) / 2 : 
						node.getOutDegree() / 2 - 1;

				boolean even = (node.getOutDegree() % 2) == 0;
				// Only placement 1 counts as right; 3 and unrecognised values go to the other
				// side.
				boolean right = placement == 1;
				if (right) {
					source.translate(
							-range.distanceTo(source.getSegment(3))
								+horizontalGap*0.5,
							0);
				} else {
					source.translate(
							source.getSegment(1).distanceTo(range)
								-horizontalGap*0.5,
							0);
				}
				// now adjust the position of all boxes
				Edge e; int i = 0;
				RouteResult edgeBox;
				for (e = node.getFirstOutEdge(); e != null; 
						 e = e.nextOutEdge(), ++i) {
					edgeBox = getPortData(e.getTarget());
					if (right) {
						s = edgeBox.getSegment(1).distanceTo(range)
								-horizontalGap*0.5;
						edgeBox.translate(s, 0);
					} else {
						s = -range.distanceTo(edgeBox.getSegment(3))
								+horizontalGap*0.5;
						edgeBox.translate(s, 0);
					}
					edgeBox.advanceTo(
							0, edgeBox.getY());
					if (prevBox == null) {
						// first box
						prevBox = edgeBox.getSegment(2);
					} else {
						s = -prevBox.distanceTo(edgeBox.getSegment(0))
							+verticalGap;
						edgeBox.translate(0, s);
						prevBox.extendTo(edgeBox.getSegment(2));
					}

					if (acc == null) {
						acc = edgeBox; 
					} else {
						acc.addBox(edgeBox);
					}
					if (even) {
						if (i == iCenter) {
							assistantCenterY = edgeBox.getY();
						} else if (i == iCenter+1) {
							assistantCenterY = 
								(assistantCenterY + edgeBox.getY()) * 0.5;
						}
					} else {
						if (i == iCenter) {
							assistantCenterY = edgeBox.getY();
						}
					}
					
					clearEdgeState(null, edgeBox, e);
				}
				switch (position) {
				case POS_ABOVE:
					offsetY = acc.getMaxY()-sourceBounds.getMaxY()-verticalGap;
					break;
				case POS_ABOVE_PORT:
					offsetY = acc.getMaxY()-sourceBounds.getMaxY()-verticalGap;
					offsetX = -layoutGraph.getNodeOffsetX(node);
					break;
				case POS_BELOW:
					offsetY = acc.getMinY()-sourceBounds.getMinY()+verticalGap;
					break;
				case POS_BELOW_PORT:
					offsetY = acc.getMinY()-sourceBounds.getMinY()+verticalGap;
					offsetX = -layoutGraph.getNodeOffsetX(node);
					break;
				case POS_TOP:
					offsetY = acc.getMaxY()-sourceBounds.getY();
					break;
				case POS_CENTER_LINE:
					offsetY = assistantCenterY-sourceBounds.getCenterY();
					break;
				case POS_BOTTOM:
					offsetY = acc.getMinY()-sourceBounds.getMaxY();
					break;
				case POS_CENTER:
				default:
					offsetY = (acc.getMinY()+acc.getMaxY()) * .5
							-sourceBounds.getCenterY();
				}
				// shift all components
				source.translate(offsetX, offsetY);
				source.addBox(acc);
			}
			// apply the port offsets and attach the edges to the label box
			for (Edge e = node.getFirstOutEdge(); e != null; e = e.nextOutEdge()) {
				applyPortOffset(nl, getPortData(e.getTarget()), e);
				source.attachEdge(layoutGraph, e);
			}
		}		
		// place the box relative to the assistant edge
		if (node.getAssistantEdge() != null) {
			EdgePath path = layoutGraph.getEdgePath(node.getAssistantEdge());
			placeLabel(layoutGraph, node, nl, source, node.getAssistantEdge(), 
					path , side);
		}
		
		// add source box and return
		return source;
	}
	
	/**
	 * Moves the box next to the node layout, depending on the
	 * placement, the given side and the layer position of the edge.
	 * The distances are fractions of {@link #verticalGap} and
	 * {@link #horizontalGap}. Does nothing for the sides -1 and -2;
	 * otherwise {@link RouteResult#updateBounds()} is called at the end.
	 * 
	 * @param layout the layout graph
	 * @param node the node
	 * @param nl the node layout
	 * @param box the box to move
	 * @param edge the edge whose layer position is used
	 * @param path the path of the edge
	 * @param side the side to place the box on
	 */
	protected void placeLabel(LayoutGraph layout, Node node, NodeLayout nl,
			RouteResult box, Edge edge, EdgePath path, byte side) {
		// Sides -1 and -2 return before updateBounds. getDirection yields -2 in MODE_HIDDEN.
		if (side == -2 ||
			side == -1) {
			return;
		}
		// Without a layer position the edge is treated as LayerPosition.of(0).
		LayerPosition lp = LayerPosition.find(layout, edge);
		if (lp == null) {
			lp = LayerPosition.of((byte) 0);
		}
		// x and y are the right and bottom borders of the node layout.
		double x = nl.getX() + nl.getWidth();
		double y = nl.getY() + nl.getHeight();
		// These locals shadow the fields and hold half and a quarter of the gaps. With gaps of 40
		// they are 20 and 10.
		double verticalGap = this.verticalGap * 0.5; 
		double horizontalGap = this.horizontalGap * 0.5;
		double verticalGapHalf = this.verticalGap * 0.25;
		double horizontalGapHalf = this.horizontalGap * 0.25;

		// A placement outside 0 to 3 moves nothing, but updateBounds still runs.
		switch (placement) {
		case 0:
			switch (side) {
			case 0:
				if (lp.isRight()) {
					box.setPosition(x + horizontalGap, box.getY());
				} else if (lp.isBottom()) {
					// The second setPosition keeps the Y just set and replaces only X.
					box.setPosition(box.getX(), y + verticalGapHalf);
					box.setPosition(nl.getX() - horizontalGap, box.getY());
				} else if (lp.isLeft()) {
					box.setPosition(nl.getX() - horizontalGap, box.getY());
				}
				break;
			case 1:
				if (lp.isTop()) {
					box.setPosition(box.getX(), nl.getY() - verticalGap);
				} else if (lp.isBottom()) {
					box.setPosition(box.getX(), y + verticalGapHalf);
				} else if (lp.isLeft()) {
					box.setPosition(nl.getX() - horizontalGap, box.getY());
					box.setPosition(box.getX(), box.getMaxY() - verticalGap);
				}
				break;
			case 2:
			case 3:
				if (lp.isRight()) {
					box.setPosition(x + horizontalGap, box.getY());
					box.setPosition(box.getX(), box.getMaxY() - verticalGap);
				} else if (lp.isTop()) {
					box.setPosition(box.getX(), nl.getY() - verticalGap);
				} else if (lp.isBottom()) {
					box.setPosition(box.getX(), y + verticalGapHalf);
				}
				if (side == 2) {
					box.setPosition(box.getMaxX() - horizontalGap, box.getY());
					box.setPosition(box.getMaxX() - horizontalGap, box.getMinY());
				}
			default:	
			}
			break;
		case 1:
			switch (side) {
			case 0:
			case 3:
				if (lp.isRight()) {
					box.setPosition(box.getMinX() + horizontalGap, box.getY());
				} else if (lp.isBottom()) {
					box.setPosition(box.getX(), y + verticalGap);
					box.setPosition(box.getMinX() + horizontalGap, box.getY());
				} else if (lp.isLeft()) {
					box.setPosition(nl.getX() - horizontalGapHalf, box.getY());
				}
				if (side == 3) {
					box.setPosition(box.getX(), box.getMaxY() - verticalGap);
					box.setPosition(box.getMaxX(), box.getMaxY() - verticalGap);
				}
				break;
			case 1:
				if (lp.isTop()) {
					box.setPosition(box.getX(), nl.getY() - verticalGap);
				} else if (lp.isBottom()) {
					box.setPosition(box.getX(), y + verticalGap);
				} else if (lp.isLeft()) {
					box.setPosition(nl.getX() - horizontalGapHalf, box.getY());
					box.setPosition(box.getX(), nl.getY() - verticalGap);
				}
				break;
			case 2:
				if (lp.isRight()) {
					box.setPosition(box.getMinX() + horizontalGap, box.getY());
				} else if (lp.isTop()) {
					box.setPosition(box.getX(), nl.getY() - verticalGap);
					box.setPosition(box.getMinX() + horizontalGap, box.getY());
				} else if (lp.isLeft()) {
					box.setPosition(nl.getX()  - horizontalGapHalf, box.getY());
				}
			default:
			}
			break;
		case 2:
			switch (side) {
			case 0:
			case 3:
				if (lp.isRight()) {
					box.setPosition(x + horizontalGap, box.getY());
					box.setPosition(box.getX(), box.getMinY() + verticalGap);
				} else if (lp.isTop()) {
					box.setPosition(box.getX(), nl.getY() - verticalGapHalf);
				} else if (lp.isBottom()) {
					box.setPosition(box.getX(), y + verticalGap);
				}
				if (side == 0) {
					box.setPosition(box.getMaxX() - horizontalGap, box.getY());
					box.setPosition(box.getMaxX() - horizontalGap, box.getMaxY());
				}
				break;
			case 1:
				if (lp.isTop()) {
					box.setPosition(box.getX(), nl.getY() - verticalGapHalf);
				} else if (lp.isBottom()) {
					box.setPosition(box.getX(), box.getMinY() + verticalGap);
				} else if (lp.isLeft()) {
					box.setPosition(nl.getX() - horizontalGap, box.getY());
					box.setPosition(box.getX(), box.getMinY() + verticalGap);
				}
				break;
			case 2:
				if (lp.isRight()) {
					box.setPosition(x + horizontalGap, box.getY());
				} else if (lp.isTop()) {
					box.setPosition(box.getX(), nl.getY() - verticalGapHalf);
					box.setPosition(nl.getX() - horizontalGap, box.getY());
				} else if (lp.isLeft()) {
					box.setPosition(nl.getX() - horizontalGap, box.getY());
				}
			default:				
			}
			break;
		case 3:
			switch (side) {
			case 0:
			case 1:
				if (lp.isRight()) {
					box.setPosition(x + horizontalGapHalf, box.getY());
				} else if (lp.isBottom()) {
					box.setPosition(box.getX(), y + verticalGap);
					box.setPosition(box.getMaxX() - horizontalGap, box.getY());
				} else if (lp.isLeft()) {
					box.setPosition(nl.getX() - horizontalGap, box.getY());
				}
				if (side == 1) {
					box.setPosition(box.getX(), box.getMaxY() - verticalGap);
					box.setPosition(box.getMinX(), box.getMaxY() - verticalGap);
				}
				break;
			case 2:
				if (lp.isRight()) {
					box.setPosition(x + horizontalGapHalf, box.getY());
				} else if (lp.isTop()) {
					box.setPosition(box.getX(), nl.getY() - verticalGap);
					box.setPosition(box.getMaxX() - horizontalGap, box.getY());
				} else if (lp.isLeft()) {
					box.setPosition(box.getMaxX() - horizontalGapHalf, box.getY());
				}
				break;
			case 3:
				if (lp.isTop()) {
					box.setPosition(box.getX(), nl.getY() - verticalGap);
				} else if (lp.isBottom()) {
					box.setPosition(box.getX(), y + verticalGap);
				} else if (lp.isRight()) {
					box.setPosition(x + horizontalGapHalf, box.getY());
					box.setPosition(box.getX(), nl.getY() - verticalGap);
					// This break only leaves the inner switch; updateBounds still runs.
					break;
				}
			default:				
			}
			break;
		}
		box.updateBounds();
	}
	
	/**
	 * Only empties the path, and applyPortOffset adds the points later.
	 */
	protected void clearEdgeState(NodeLayout nl, RouteResult box, Edge e) {
		layoutGraph.getEdgePath(e).clearPoints();
	}
	
	/**
	 * Rebuilds the edge path according to the current offsets
	 * and {@link #MODE_X} and related constants.
	 * 
	 * @param nl the node layout
	 * @param box the box currently processed
	 * @param e the edge currently processed
	 */
	protected void applyPortOffset(NodeLayout nl, RouteResult box, Edge e) {
		// MODE_HIDDEN leaves the path untouched and never attaches it to the box. MODE_FREE clears
		// the path and attaches it empty.
		if (mode == MODE_HIDDEN) {
			return;
		}
		EdgePath path = layoutGraph.getEdgePath(e);
		path.clearPoints();
		Point offset;
		switch (mode) {
		case MODE_X:
			offset = layoutGraph.getSourcePointAbs(e);
			// Column placements put the points at x 0: the first point takes the source port y, the
			// second the box Y. Row placements do the same along x.
			if (placement != 2 && placement != 0) {
				path.addPoint(0, offset.y);
				path.addPoint(0, box.getY());
			} else {
				path.addPoint(offset.x, 0);
				path.addPoint(box.getX(), 0);
			}
			break;
		case MODE_Y:
			offset = layoutGraph.getSourcePointAbs(e);
			if (placement != 2 && placement != 0) {
				path.addPoint(offset.x, box.getY());
			} else {
				path.addPoint(box.getX(), offset.y);
			}
			break;
		case MODE_FREE:
		case MODE_HIDDEN:
			// do nothing
		}
		box.attachPath(path);
	}
	
	public byte getPlacement() {
		return placement;
	}
	
	/**
	 * Specifies the node border the port labels should be placed on.
	 * @param placement the placement
	 */
	public void setPlacement(byte placement) {
		this.placement = placement;
	}

	public byte getPosition() {
		return position;
	}
	
	public void setPosition(byte position) {
		this.position = position;
	}
	
	/**
	 * -2 makes placeLabel skip moving the box.
	 */
	protected byte getDirection(Node v) {
		if (mode == MODE_HIDDEN) {
			return -2;
		}
		return placement;
	}
	
	public byte getMode() {
		return mode;
	}
	
	public void setMode(byte mode) {
		this.mode = mode;
	}
	
	/**
	 * @return the verticalGap
	 */
	public double getVerticalGap() {
		return verticalGap;
	}
	
	/**
	 * @param verticalGap the verticalGap to set
	 */
	public void setVerticalGap(double verticalGap) {
		this.verticalGap = verticalGap;
	}
	
	/**
	 * @return the horizontalGap
	 */
	public double getHorizontalGap() {
		return horizontalGap;
	}
	
	/**
	 * @param horizontalGap the horizontalGap to set
	 */
	public void setHorizontalGap(double horizontalGap) {
		this.horizontalGap = horizontalGap;
	}
	
	/**
	 * Returns a comparator that orders edges by the offset of their
	 * target nodes, along the axis that fits the current placement.
	 * @return the comparator to use for this edge label layout
	 */
	public Comparator getComparator() {
		// Placements 0 and 2 get the comparator built with yAxis false, which compares the X
		// offsets of the target nodes. All other placements compare Y offsets.
		if (placement == 2 || placement == 0) {
			return yComparator;
		} else {
			return xComparator;
		}
	}
	
	private static final Comparator xComparator = new AxisComparator(true),
							yComparator = new AxisComparator(false);
	
	static final class AxisComparator implements Comparator {
		private final boolean yAxis;
		private int sign = 1;
		
		/**
		 * @return the sign
		 */
		public int getSign() {
			return sign;
		}
		
		/**
		 * @param sign the sign to set
		 */
		public void setSign(int sign) {
			this.sign = sign;
		}
		
		AxisComparator(boolean yAxis) {
			this.yAxis = yAxis;
		}
		
		public int compare(Object o1, Object o2) {
			Edge e1 = (Edge) o1;
			Edge e2 = (Edge) o2;
			// Both edges must belong to a LayoutGraph, and only e1's graph is consulted; otherwise
			// the cast fails.
			LayoutGraph layout = (LayoutGraph) e1.getGraph();
			double v1, v2, res;
			if (yAxis) {
				v1 = layout.getNodeOffsetY(e1.getTarget());
				v2 = layout.getNodeOffsetY(e2.getTarget());
			} else {
				v1 = layout.getNodeOffsetX(e1.getTarget());
				v2 = layout.getNodeOffsetX(e2.getTarget());
			}
			// The difference is reduced to -1, 0 or 1 instead of being cast to int, which would
			// turn differences below 1 into 0. sign -1 reverses the order, and a NaN difference
			// compares as equal.
			res = v1 - v2;
			return sign * (res > 0 ? 1 : (res < 0 ? -1 : 0));
		}
	};
}
/* vim: set sw=4: */
