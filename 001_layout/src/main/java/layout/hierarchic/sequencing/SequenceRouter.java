/*
 * Places the nodes of modes 1, 6 to 10, 12 and 13 in a layered graph from the positions of the
 * mode-0 nodes. It measures each layer's y span from its mode-0 nodes, fills in spans for layers
 * without any, and derives one reference y per layer. Each placed node is centered at that y, with
 * x read off an edge path where it crosses the y or off group bounds. A ComparatorLayerSorter
 * ordering by center x then runs, and last the router fetched at the start assigns coordinates, so
 * each call replaces the stored router.
 */
package layout.hierarchic.sequencing;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.ListCell;
import app.core.Node;
import geom.Point;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import java.util.Arrays;
import java.util.Comparator;

public class SequenceRouter implements Arranger
{
	/**
	 * Set at the start of every arrange call and read by modes 12 and 13 and by the final
	 * assignCoordinates call.
	 */
	private OrthogonalRouter sequenceData;

	public SequenceRouter() {
	}
	
  /**
   * Specified by <code>Arranger</code>.
   */
  public void arrange(LayoutGraph graph, EntrySet entrySet, LayoutDataProvider hasd, SequenceGraphOps g) {
  	sequenceData = (OrthogonalRouter)graph.getDataProvider(LayoutKeys.ROUTER_KEY).get(graph);
  	
  	
  	int layer;
  	int layerCount = entrySet.getSize();
  	double[] layerMinPoint = new double[layerCount];
  	double[] layerMaxPoint = new double[layerCount];
  	// Sentinels: a layer keeps MAX_VALUE as minimum and -MAX_VALUE as maximum until a mode-0 node
  	// widens it, which is how the next two passes find layers without mode-0 nodes.
  	Arrays.fill(layerMinPoint, Double.MAX_VALUE);
  	Arrays.fill(layerMaxPoint, -Double.MAX_VALUE);

    //determine the extent of the layers
    for (layer = 0; layer < layerCount; ++layer)
    {
    	ListCell lc = entrySet.getEntry(layer).getNodeList().firstCell();
      while (lc != null)
      {
        Node v = (Node)lc.getData();
        LayoutContext hasdata = hasd.getEdgeStyle(v);
        // Only mode-0 nodes count, each covering y to y plus height; nodes at y 10 height 20 and y
        // 5 height 10 give the span 5 to 30.
        if (hasdata.getMode() == 0)
        {
          double w = graph.getHeight(v);
          double lp = graph.getY(v);
          double rp = lp + w;
          if (layerMaxPoint[layer] < rp)
          {
            layerMaxPoint[layer] = rp;
          }
          if (layerMinPoint[layer] > lp)
          {
            layerMinPoint[layer] = lp;
          }
        }
          lc = lc.next();
      }
    }
        // Forward pass: a missing minimum becomes one past the previous layer's maximum, or one
        // past its minimum when that layer had no mode-0 nodes either; layer 0 takes its own
        // maximum minus one.
        for (layer = 0; layer < layerCount; ++layer)
        {
            if (layerMinPoint[layer] == Double.MAX_VALUE)
            {
                if (layer < 1)
                {
                    layerMinPoint[layer] = layerMaxPoint[layer] - 1;
                }
                else
                {
                    if (layerMaxPoint[layer - 1] != -Double.MAX_VALUE)
                    {
                        layerMinPoint[layer] = layerMaxPoint[layer - 1] + 1;
                    }
                    else
                        layerMinPoint[layer] = layerMinPoint[layer - 1] + 1;
                }
            }
        }

        // Runs after the forward pass so a missing maximum can take the next layer's already
        // filled minimum; the last layer uses its own minimum plus one. Spans 0 to 30, empty, 50
        // to 80 make the middle layer 31 to 50.
        for (layer = layerCount - 1; layer >= 0; --layer)
        {
            if (layerMaxPoint[layer] == -Double.MAX_VALUE)
            {
                if (layer < layerCount - 1)
                {
                    layerMaxPoint[layer] = layerMinPoint[layer + 1];
                }
                else
                {
                    layerMaxPoint[layer] = layerMinPoint[layer] + 1;
                }
            }
        }

        // A type-2 layer followed directly by a type-3 layer splits the gap between their outer
        // neighbours at one and three quarters: maximum 100 before and minimum 200 after give 125
        // and 175. An unpaired type-2 or type-3 layer takes the gap's middle, 150; other layers
        // take the middle of their own span.
        double[] layerRef = new double[layerCount];
        Group ld;
        for (layer = 0; layer < layerCount; ++layer)
        {
            ld = entrySet.getEntry(layer);
            // Type-2 and type-3 layers read layers on both sides, so they are expected never to be
            // the first or last layer.
            if (ld.getType() == 2)
            {
                if (entrySet.getEntry(layer + 1).getType() == 3)
                {
                    layerRef[layer] = 0.25 * (3 * layerMaxPoint[layer - 1] + layerMinPoint[layer + 2]);
                }
                else
                {
                    layerRef[layer] = 0.5 * (layerMaxPoint[layer - 1] + layerMinPoint[layer + 1]);
                }
            }
            else if (ld.getType() == 3)
            {
                if (entrySet.getEntry(layer - 1).getType() == 2)
                {
                    layerRef[layer] = 0.25 * (layerMaxPoint[layer - 2] + 3 * layerMinPoint[layer + 1]);
                }
                else
                {
                    layerRef[layer] = 0.5 * (layerMaxPoint[layer - 1] + layerMinPoint[layer + 1]);
                }
            }
            else
            {
                layerRef[layer] = 0.5 * (layerMinPoint[layer] + layerMaxPoint[layer]);
            }
        }

        // place the nodes of each layer according to their mode
        for (layer = 0; layer < layerCount; ++layer)
        {
            int upLayer;
            int downLayer;
            ld = entrySet.getEntry(layer);
            // upLayer and downLayer are the nearest layers on each side outside a type-2/type-3
            // pair, as in layerRef; only modes 6 and 7 read them, so elsewhere they may be -1 or
            // layerCount.
            if (ld.getType() == 2)
            {
                upLayer = layer - 1;
                if (entrySet.getEntry(layer + 1).getType() == 3)
                {
                    downLayer = layer + 2;
                }
                else
                {
                    downLayer = layer + 1;
                }
            }
            else if (ld.getType() == 3)
            {
                downLayer = layer + 1;
                if (entrySet.getEntry(layer - 1).getType() == 2)
                {
                    upLayer = layer - 2;
                }
                else
                {
                    upLayer = layer - 1;
                }
            }
            else
            {
                upLayer = layer - 1;
                downLayer = layer + 1;
            }

            double y = layerRef[layer];  // this is the y-coordinate shared by all nodes of
            // the current layer.
            ListCell lc;
            for (lc = ld.getNodeList().firstCell(); lc != null; lc = lc.next())
            {
                Node v = (Node)lc.getData();

                Edge e;
                LayoutContext hasdata = hasd.getEdgeStyle(v);
                graph.getCenterX(v);
                byte mode = hasdata.getMode();
                switch (mode)
                {
                    // Mode-0 nodes keep their position; they defined the spans.
                    case 0:
                        break;
                    // Mode 6: x is the mean over all in-edges of where each edge's path crosses y.
                    // Each in-edge is replaced by the edge its node data holds, and that by its
                    // item's edge when set; the path is interpolated between its first point's y
                    // and the minimum of downLayer.
                    case 6:
                        {
                            double xCoord;
                            double partialBarycenterSumDown = 0.0d;
                            for (e = v.firstInEdge(); e != null; e = e.getNextIn())
                            {
                                Edge ce = hasd.getNodeData(e).getEdge();
                                SequenceItem hde = hasd.getNodeData(ce);
                                if (hde != null)
                                {
                                    if (hde.getEdge() != null)
                                    {
                                        ce = hde.getEdge();
                                    }
                                }
                                DoublyLinkedList dlv = graph.getPathPoints(ce);
                                partialBarycenterSumDown += interpolate(dlv, ((Point)dlv.getFirst()).y, layerMinPoint[downLayer], y);
                            }
                            xCoord = partialBarycenterSumDown /  v.inDegree();

                            graph.setCenter(v, xCoord, y);
                            break;
                        }
                    // Mode 7 mirrors mode 6 over out-edges, between the maximum of upLayer and the
                    // path's last point's y.
                    case 7:
                        {
                            double xCoord;
                            double partialBarycenterSumUp = 0.0d;
                            for (e = v.firstOutEdge(); e != null; e = e.getNextOut())
                            {
                                Edge ce = hasd.getNodeData(e).getEdge();
                                SequenceItem hde = hasd.getNodeData(ce);
                                if (hde != null)
                                {
                                    if (hde.getEdge() != null)
                                    {
                                        ce = hde.getEdge();
                                    }
                                }
                                DoublyLinkedList dlv = graph.getPathPoints(ce);
                                partialBarycenterSumUp += interpolate(dlv, layerMaxPoint[upLayer], ((Point)dlv.getLast()).y, y);
                            }
                            xCoord = partialBarycenterSumUp / v.outDegree();

                            graph.setCenter(v, xCoord, y);
                            break;
                        }
                    // Mode 8: the mapped edge's bends are framed by the source point of the edge
                    // in the first getNodeLocations cell and the mapped edge's own target point.
                    // Searching back from the second-to-last point, the first point with smaller y
                    // than both the first point and y becomes p2, its successor p1; if none
                    // qualifies the two path ends are used.
                    case 8:
                        {
                            Edge e2 = hasdata.getFirstEdge();
                            SequenceItem hde = hasd.getNodeData(e2);
                            if (hde.getEdge() != null)
                            {
                                e2 = hde.getEdge();
                            }

                            DoublyLinkedList edgeBendList = graph.getBendPoints(e2);
                            // The ends are added before the search so the first and last entries
                            // are path ends, not bends.
                            edgeBendList.addFirst(graph.getSourcePoint((Edge)hasdata.getNodeLocations().getData()));
                            edgeBendList.addLast(graph.getTargetPoint(e2));

                            Point p1 = (Point)edgeBendList.getLast();
                            Point p2 = (Point)edgeBendList.getFirst();


                            for (ListCell lc2 = edgeBendList.lastCell().prev(); lc2 != null; lc2 = lc2.prev())
                            {
                                Point p = (Point)lc2.getData();
                                if (p.y < p2.y && p.y < y)
                                {
                                    p2 = p;
                                    p1 = (Point)lc2.next().getData();
                                    break;
                                }
                            }
                            // Linear interpolation at y: p2 at (0, 0), p1 at (10, 20) and y 10
                            // give x 5.
                            graph.setCenter(v, p2.x + (p1.x - p2.x) * ((y - p2.y) / (p1.y - p2.y)), y);

                          break;
                        }
                    // Mode 9 mirrors mode 8: the frame is the mapped edge's source point and the
                    // target point of the first getNodeLocations edge, and the forward search
                    // takes the first point with larger y than both the last point and y as p1,
                    // its predecessor as p2.
                    case 9:
                        {
                            Edge e2 = hasdata.getFirstEdge();
                            SequenceItem hde = hasd.getNodeData(e2);
                            if (hde.getEdge() != null)
                            {
                                e2 = hde.getEdge();
                            }
                            
                            DoublyLinkedList edgeBendList = graph.getBendPoints(e2);
                            edgeBendList.addLast(graph.getTargetPoint((Edge)hasdata.getNodeLocations().getData()));
                            edgeBendList.addFirst(graph.getSourcePoint(e2));

                            Point p1 = (Point)edgeBendList.getLast();
                            Point p2 = (Point)edgeBendList.getFirst();

                            for (ListCell lc2 = edgeBendList.firstCell().next(); lc2 != null; lc2 = lc2.next())
                            {
                                Point p = (Point)lc2.getData();
                                if (p.y > p1.y && p.y > y)
                                {
                                    p1 = p;
                                    p2 = (Point)lc2.prev().getData();
                                    break;
                                }
                            }
                            graph.setCenter(v, p2.x + (p1.x - p2.x) * ((y - p2.y) / (p1.y - p2.y)), y);
                            break;
                        }
                    // Mode 10: the first edge's bends are framed by the source and target points
                    // of the first two getNodeLocations edges, ordered by which one has zEdge's
                    // source as its end opposite v.
                    case 10:
                        {
                            Edge zEdge = hasdata.getFirstEdge();
                            LayerPosition zEdgePort1 = hasd.getNodeData(zEdge).getSourcePort();
                            LayerPosition zEdgePort2 = hasd.getNodeData(zEdge).getTargetPort();
                            // Up means the source port is north or the target port south; a null
                            // port counts as neither.
                            boolean edgeGoesUp = ((zEdgePort1 != null && zEdgePort1.isNorth()) ||
                                    (zEdgePort2 != null && zEdgePort2.isSouth()));
                            DoublyLinkedList dll1 = graph.getBendPoints(zEdge);
                            Edge n1 = (Edge)hasdata.getNodeLocations().getData();
                            Edge n2 = (Edge)hasdata.getNodeLocations().next().getData();
                            if (n1.getOpposite(v) == zEdge.getSource())
                            {
                                dll1.addFirst(graph.getSourcePoint(n1));
                                dll1.addLast(graph.getTargetPoint(n2));
                            }
                            else
                            {
                                dll1.addFirst(graph.getSourcePoint(n2));
                                dll1.addLast(graph.getTargetPoint(n1));
                            }
                            Point p1 = (Point)dll1.getFirst();
                            Point p2 = (Point)dll1.getLast();
                            // The wanted segment crosses the mean y of the two ends, e.g. 50 for
                            // ends at 0 and 100.
                            double average = (p1.y + p2.y) * 0.5;
                            for (ListCell lc2 = dll1.firstCell().next(); lc2 != null; lc2 = lc2.next())
                            {
                                Point p3 = (Point)lc2.prev().getData();
                                Point p4 = (Point)lc2.getData();
                                boolean b2 = p4.y > p3.y;
                                // Only segments whose y increases when the edge goes up, or does
                                // not increase otherwise, are considered; p1 takes the smaller-y
                                // end, p2 the larger, and the scan stops at the first segment
                                // straddling the mean, else keeps the last one considered, or the
                                // path ends if none was. x is then interpolated at the layer's y,
                                // not at the mean.
                                if (edgeGoesUp == b2)
                                {
                                    p1 = p4.y < p3.y ? p4 : p3;
                                    p2 = p4.y > p3.y ? p4 : p3;
                                    if (p1.y < average && p2.y >= average)
                                    {
                                        break;
                                    }
                                }
                            }

                            graph.setCenter(v, p1.x + (p2.x - p1.x) * ((y - p1.y) / (p2.y - p1.y)), y);
                            break;
                        }
                    // Mode 1: x comes from the path of the edge this chain stands for,
                    // interpolated across the layer's own span; sp and tp are end points taken
                    // from a replacement edge, sn and tn the chain ends to walk to otherwise.
                    case 1:
                        {
                                //determine horizontal position using adjacent chains:
                                Edge e1 = hasdata.getFirstEdge();
                                SequenceItem hde = hasd.getNodeData(e1);

                                LayoutContext sourceHasData = hasd.getEdgeStyle(e1.getSource());
                                LayoutContext targetHasData = hasd.getEdgeStyle(e1.getTarget());

                                Point sp = null;
                                Point tp = null;
                                Node sn = e1.getSource();
                                Node tn = e1.getTarget();

                                // Kind 3 is the value of SequenceItem.UP; the item's own edge is
                                // used when set, else a replacement is looked up by keys.
                                if (hde.getKind() == 3)
                                {
                                    Edge e2 = hde.getEdge();
                                    if (e2 == null)
                                    {
                                        Edge inEdge = e1.getSource().firstInEdge();
                                        e2 = hasd.getNodeData(inEdge).getEdge();
                                        SequenceItem hde2 = hasd.getNodeData(e2);
                                        // Looks among the in-edges of e1's source for one whose
                                        // mapped edge has an item whose source and target keys
                                        // equal the data keys of e1's source and target nodes.
                                        while ((inEdge != null) &&
                                                (!(sourceHasData.getDataKey().equals(hde2.getSourceKey())) ||
                                                        !(targetHasData.getDataKey().equals(hde2.getTargetKey()))))
                                        {
                                            inEdge = inEdge.getNextIn();
                                            e2 = hasd.getNodeData(inEdge).getEdge();
                                            hde2 = hasd.getNodeData(e2);
                                        }
                                        // Only when no in-edge matched are the out-edges of e1's
                                        // target searched the same way.
                                        if (inEdge == null)
                                        {
                                            Edge outEdge = e1.getTarget().firstOutEdge();
                                            e2 = hasd.getNodeData(outEdge).getEdge();
                                            hde2 = hasd.getNodeData(e2);
                                            while ((outEdge != null) &&
                                                    (!(sourceHasData.getDataKey().equals(hde2.getSourceKey())) ||
                                                            !(targetHasData.getDataKey().equals(hde2.getTargetKey()))))
                                            {
                                                outEdge = outEdge.getNextOut();
                                                e2 = hasd.getNodeData(outEdge).getEdge();
                                                hde2 = hasd.getNodeData(e2);
                                            }
                                        }
                                    }
                                    sn = e1.getSource();
                                    tn = e1.getTarget();
                                    e1 = e2;

                                    sp = graph.getSourcePoint(e1);
                                    tp = graph.getTargetPoint(e1);
                                }
                                else
                                {
                                    // Otherwise an end of mode 6 or 7 swaps e1 for its mapped edge
                                    // and takes that edge's end point on that side; when both ends
                                    // qualify, the target check maps the edge already swapped by
                                    // the source check.
                                    if (sourceHasData.getMode() == 6 ||
                                            sourceHasData.getMode() == 7)
                                    {
                                        sn = e1.getSource();
                                        e1 = hasd.getNodeData(e1).getEdge();
                                        tn = e1.getTarget();
                                        sp = graph.getSourcePoint(e1);
                                    }
                                    if (targetHasData.getMode() == 6 ||
                                            targetHasData.getMode() == 7)
                                    {
                                        tn = e1.getTarget();
                                        e1 = hasd.getNodeData(e1).getEdge();
                                        sn = e1.getSource();
                                        tp = graph.getTargetPoint(e1);
                                    }
                                }

                                DoublyLinkedList edgeBendList = graph.getBendPoints(e1);
                                // Without a direct source point, the chain is climbed from v along
                                // each node's first in-edge to an edge starting at sn, whose
                                // source point opens the list; nothing is added if the climb runs
                                // out.
                                if (sp != null)
                                {
                                    edgeBendList.addFirst(sp);
                                }
                                else
                                {
                                    //walk up the chain until the source node is reached
                                    e1 = v.firstInEdge();
                                    while ( e1 != null && e1.getSource() != sn)
                                    {
                                        e1 = e1.getSource().firstInEdge();
                                    }
                                    if (e1 != null)
                                    {
                                        edgeBendList.addFirst(graph.getSourcePoint(e1));
                                    }
                                }
                                
                                // Same for the target side, descending first out-edges to an edge
                                // ending at tn.
                                if (tp != null)
                                {
                                    edgeBendList.addLast(tp);
                                }
                                else
                                {
                                    //walk down the chain until the target node is reached
                                    e1 = v.firstOutEdge();
                                    while ((e1 != null) && e1.getTarget() != tn)
                                    {
                                        e1 = e1.getTarget().firstOutEdge();
                                    }
                                    if (e1 != null)
                                    {
                                        edgeBendList.addLast(graph.getTargetPoint(e1));
                                    }
                                }
                                // Uses this layer's own span as bounds, unlike modes 6 and 7.
                                graph.setCenter(v, interpolate(edgeBendList, layerMinPoint[layer], layerMaxPoint[layer], y), y);

                            break;
                        }
                    // Modes 12 and 13 take x from the group bounds the router holds for the node's
                    // graph: bounds x, or x plus width.
                    case 12:
                          graph.setCenter(v, sequenceData.getNodeData(hasdata.getGraph()).bounds.getX(), y);
                        break;
                    case 13:
                          GroupNode gn = sequenceData.getNodeData(hasdata.getGraph());
                          graph.setCenter(v, gn.bounds.getX() + gn.bounds.getWidth(), y);
                        break;
                }
            }
        }

        ComparatorLayerSorter lcs = new ComparatorLayerSorter();
        lcs.setComparator(new Comparator()
        {
          public int compare(Object o1, Object o2)
          {
            double d=graph.getCenterX((Node)o1)-graph.getCenterX((Node)o2);
            // Returns the sign of the difference instead of casting it, so a gap of 0.4 yields 1
            // rather than 0.
            return d>0?1:(d<0?-1:0);
          }
        });
        lcs.arrange(graph, entrySet, hasd, g);
        sequenceData.assignCoordinates(entrySet);
    }

    /**
     * Returns the x where polyline dlv reaches height y. Under three points, the line between
     * first and last point is used, and equal end y gives the mean x.
     */
    private static final double interpolate(DoublyLinkedList dlv, double up, double down, double y)
    {
        double xVal;
        if (dlv.size() < 3)
        {
            Point p2 = (Point)dlv.getFirst();
            Point p1 = (Point)dlv.getLast();

            xVal = p2.y != p1.y ? p2.x + (p1.x - p2.x) * ((y - p2.y) / (p1.y - p2.y)) : 0.5 * (p2.x + p1.x);
        }
        else
        {
            ListCell lc2;

            //determine two successive bends to use for interpolation
            for (lc2 = dlv.firstCell().next(); lc2.next() != null && ((Point)lc2.getData()).y < up; lc2 = lc2.next())
            {
                //no-op
            }
            ListCell lc3;
            for (lc3 = dlv.lastCell().prev(); lc3.prev() != null && ((Point)lc3.getData()).y > down; lc3 = lc3.prev())
            {
                //no-op
            }
            // When both scans meet on one point, that point's x is returned.
            if (lc3 == lc2)
            {
                //interpolation not possible!
                return ((Point)lc2.getData()).x;
            }
            ListCell lc;
            // From lc2's predecessor, lc moves to the first point with y not below y, or the last
            // point. Points (0,0), (10,20), (10,60), (30,80) with up 10 and down 70 stop lc at
            // (10,20) for y 10, giving x 5, and at (10,60) for y 40, giving x 10.
            for (lc = lc2.prev(); lc.next() != null && ((Point)lc.getData()).y < y; lc = lc.next())
            {
                //no-op
            }
            Point p1 = (Point)lc.getData();
            // A first point already at or past y has no segment before it, so its x is returned.
            if (lc.prev() == null)
            {
                //interpolation not possible!
                return p1.x;
            }
            Point p2 = (Point)lc.prev().getData();

            xVal = p2.y != p1.y ? p2.x + (p1.x - p2.x) * ((y - p2.y) / (p1.y - p2.y)) : 0.5 * (p2.x + p1.x);
        }
        return xVal;
    }
}
