/*
 * Lays out a node's box together with the boxes of its out-edge targets, and routes those edges.
 * createData gives each target box a cell padded by the full gap along x and the full margin along
 * y, and packs the cells into rows with GraphLayoutUtils.layoutRows. It then moves the node box to
 * the packed origin and centers each target box in its cell. In vertical mode the cells are
 * measured and read back with x and y swapped, so one row packer serves both orientations. Each
 * out-edge becomes a two-point straight path, and the node box may finally be anchored against its
 * first incoming edge.
 */
package app.layout.ports;

import java.awt.geom.Rectangle2D;

import app.core.Edge;
import app.core.Node;
import geom.Point;
import app.labellayout.EdgePath;
import app.labellayout.GraphLayoutUtils;
import app.layout.ports.EdgeRouter.RouteResult;

/**
 *  Layouter that arranges the boxes of a node's successors in rows
 *  and routes the connecting edges to them.
 */
public class BusLabelLayouter extends BaseLayouter {

    public static final byte SIDE_LEFT = 1;
    public static final byte SIDE_TOP = 4;
    public static final byte SIDE_BOTTOM = 3;
    public static final byte SIDE_RIGHT = 2;

    private boolean horizontal = false;
    /**
     * Gap pads boxes along x and margin along y, and each box gets half of each on both sides of
     * its cell.
     */
    private double gap = 40;
    private double margin = 40;
    /**
     * Kept positive by setSpacing, since vertical layout passes its reciprocal to layoutRows.
     */
    private double spacing;
    private byte side;

    
    /**
     * Creates a new BusLabelLayouter object.
     */
    public BusLabelLayouter() {
        this(false, 1, SIDE_LEFT, 40, 40);          
    }


    /**
     * Creates a new BusLabelLayouter object.
     *
     * @param horizontal boolean
     * @param spacing double
     * @param side byte
     * @param gap double
     * @param margin double
     */
    public BusLabelLayouter(boolean horizontal, double spacing, 
                            byte side, double gap, double margin) {
        super();
        this.horizontal = horizontal;
        this.gap = gap;
        this.margin = margin;
        setSpacing(spacing);
        setSide(side);
    }



    /**
     * The node is not consulted: this returns 0 when horizontal and 3 otherwise.
     */
    protected byte getDirection(Node node) { 
        return 
        horizontal 
        ? (byte)0
        : (byte)3;
    }





    /**
     * Returns the node's box with each out-edge target's box placed and attached as a child; with
     * no out-edges the box is returned unmoved, though the final anchoring step still applies.
     */
    protected RouteResult createData(Node node, byte direction) { 
        
        
        double gap2 = gap * 0.5;
        double margin2 = margin * 0.5;
        
        layoutGraph.getNodeLayout(node);

        RouteResult nodeLabel = null;
        
        if (node.outDegree() == 0) { 
            nodeLabel = getTargetData(node);
        } else { 
            nodeLabel = null;
            
            nodeLabel = getTargetData(node);
            nodeLabel.getBounds();
        
            // One cell per out-edge, filled in firstOutEdge/nextOutEdge order; the second loop
            // walks the same order, so rects[i] stays paired with its edge.
            Rectangle2D.Double[] rects = new Rectangle2D.Double[node.outDegree()];
    
            Rectangle2D bounds = new Rectangle2D.Double();
            
            int i = 0;
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) { 
            
                // measure label box
                RouteResult targetLabel = getPortData(edge.getTarget());
                
                EdgePath path = layoutGraph.getPath(edge);
                path.clear();
                Rectangle2D boxShape = targetLabel.getBounds();   

                
                // Each cell is the box plus the full padding: a 60x20 box with the defaults gives
                // a 100x60 cell here, and 60x100 in the vertical branch, where width and height
                // trade places.
                if (horizontal) {
                    rects[i++] = 
                    new Rectangle2D.Double(0, 0, 
                                           boxShape.getWidth() + gap, 
                                           boxShape.getHeight() + margin);

                }
                else {
                    rects[i++] = 
                    new Rectangle2D.Double(0, 0, 
                                           boxShape.getHeight() + margin, 
                                           boxShape.getWidth() + gap);
                }                           
            }

            if (horizontal) { 
                GraphLayoutUtils.layoutRows(rects, bounds, spacing, side);
            } else { 
                // Vertical mode passes the reciprocal, so spacing 2 becomes 0.5; setSpacing
                // rejects zero and negative values before they get here.
                GraphLayoutUtils.layoutRows(rects, bounds, 1 / spacing, side);
            }
        
            if (horizontal) { 
                // Puts the node box's top-left half a gap and half a margin before the packed
                // bounds' origin, e.g. minX 100, bounds x 0 and gap 40 shift it by -120, leaving
                // minX at -20.
                nodeLabel.translate(-nodeLabel.getMinX() + bounds.getX() - gap2, 
                    -nodeLabel.getMinY() + bounds.getY() - margin2);
            }
            else { 
                nodeLabel.translate(- nodeLabel.getMinX() + bounds.getY() - gap2, 
                        -nodeLabel.getMinY() + bounds.getX() - margin2);
            }
        
            i = 0;
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) { 
            
                // place label box and route its edge
                RouteResult targetLabel = getPortData(edge.getTarget());
                
                Rectangle2D.Double rect = rects[i++];
                if (horizontal) {
                    // Offsetting by half the padding from the cell origin centers the box in its
                    // cell.
                    targetLabel.translate(
                        -targetLabel.getX() + rect.x + gap2, 
                        -targetLabel.getY() + rect.y + margin2);
                } else { 
                    // Transposed read: the cell's y gives the real x and its x gives the real y.
                    targetLabel.translate(
                        -targetLabel.getX() + rect.y + gap2, 
                        -targetLabel.getY() + rect.x + margin2);
                }

                EdgePath path = layoutGraph.getPath(edge);
                path.clear();
                
                // The path runs along the rect's row line, from the source's coordinate to the
                // center of the target node.
                if (horizontal) { 
                    path.addPoint(layoutGraph.getSourcePointAbs(edge).x, 
                        rect.y);
                    path.addPoint(layoutGraph.getCenterX(edge.getTarget()), 
                        rect.y);

                }
                else { 
                    // Vertical counterpart: a constant x equal to the cell's y, running from the
                    // source's y to the target's center y.
                    path.addPoint(rect.y,
                        layoutGraph.getSourcePointAbs(edge).y);
                    path.addPoint(rect.y,
                        layoutGraph.getCenterY(edge.getTarget()));
                }
                targetLabel.setEdgePath(path);
                targetLabel.assignEdge(layoutGraph, edge);
                
                nodeLabel.addChild(targetLabel);

            }                   
        }
        
        // Only the first incoming edge's target point is used, however many in-edges there are.
        if (node.inDegree() > 0) { 
            Point location = 
                layoutGraph.getTargetPoint(node.firstInEdge());

            // Direction 1 anchors at the in-edge's x and half a margin before the box's y,
            // direction 2 at half a gap before the box's x and the in-edge's y; other values leave
            // the box as placed.
            switch (direction) { 
                case SIDE_LEFT: 
                    nodeLabel.setAnchor(location.x, 
                        nodeLabel.getY() - margin2);
                    nodeLabel.applyAnchor();
                    break;
                    
                case SIDE_RIGHT:
                    nodeLabel.setAnchor(nodeLabel.getX() - gap2, 
                        location.y);
                    nodeLabel.applyAnchor();
                    break;
                    
                default: 
                    // do nothing
                    break;
            }

        }
        
        
        return nodeLabel;
    }

    public boolean isHorizontal() {
        return horizontal;
    }


    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }
    
    public double getMargin() {
        return margin;
    }
    
    public void setMargin(double margin) {
        this.margin = margin;
    }
            
    public double getGap() {
        return gap;
    }
    
    public void setGap(double gap) {
        this.gap = gap;
    }

    public double getSpacing() {
        return spacing;
    }

    public void setSpacing(double spacing) {

        // The constructors go through this check too, so a non-positive spacing fails
        // construction.
        if (spacing <= 0.0d) { 
            throw new IllegalArgumentException();
        }
        this.spacing = spacing;
    }

    public byte getSide() {
        return side;
    }


    public void setSide(byte side) {
        this.side = side;
    }
}
