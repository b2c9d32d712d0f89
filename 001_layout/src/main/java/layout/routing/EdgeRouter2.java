/*
 * Routes the edges that the constructor picks by isLoop() as orthogonal polylines around their
 * source node, using that node's channels for both ends. hideEdges, showEdges and applyRoutes
 * switch these edges off and on around the rest of the layout. distributeEdges files each edge
 * under its source node's NodeChannels and puts free ports into the first, middle or last Channel
 * of a side. routeEdges then refreshes each node's cells from its current layout and walks the
 * sorted edge list, taking port points and offsets from those channels and adding bend points to
 * each EdgePath. Channel positions advance as state shared by all edges of a node, so the order
 * set by EdgeComparator decides which edge gets which lane.
 */
package layout.routing;

import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import geom.Point;
import app.labellayout.EdgePath;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.layout.LayoutKeys;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

class EdgeRouter2 {
    private LayoutGraph graph;
    private EdgeList edges;
    /**
     * Maps a Node to its NodeChannels. Entries exist only for nodes that getNodeInfo has been
     * asked about, and hasNodeInfo tests for them without creating any.
     */
    private Map nodeInfos;
    private OrthogonalEdgeRouter context;
    private double nodeSpacing = 20;
    /**
     * Sorts each node's edgeList in distributeEdges, and this sets the order in which routeEdges
     * hands out channel positions.
     */
    private Comparator comparator = new EdgeComparator();
    /**
     * Unit direction vectors indexed by side: 0 points toward negative y, 1 toward positive x, 2
     * toward positive y and 3 toward negative x. Odd sides move along x and even sides along y,
     * which routeEdges relies on when it tests side & 1. Multiplying a vector by a channel
     * distance gives how far a stub point sits away from its side.
     */
    private static final double[] dxs = new double[]{0, 1, 0, -1};
    private static final double[] dys = new double[]{-1, 0, 1, 0};
    private double edgeLength;
    public EdgeRouter2(LayoutGraph graph, OrthogonalEdgeRouter context) {
        this.context = context;
        this.graph = graph;
        this.edges = new EdgeList();
        this.nodeInfos = new HashMap();

        // Each item whose isLoop() holds is added with addFirstNode, so edges ends up in reverse
        // cursor order and all other edges are ignored.
        EdgeCursor nc = graph.edgeCursor();
        while(nc.ok()){
            if(nc.currentNode().isLoop()) edges.addFirstNode(nc.currentNode());
            nc.next();
        }
    }

    public void setNodeSpacing(double nodeSpacing){
        this.nodeSpacing = nodeSpacing;
    }

    public boolean hasEdges(){
        return edges.size() > 0;
    }

    public void hideEdges(){
        // Hidden edges stay hidden until showEdges or applyRoutes runs over the same list.
        for(ListCell lc = edges.firstNode(); lc != null; lc = lc.succ()){
            graph.hide((Edge)lc.getInfo());
        }
    }

    public void showEdges(){
        for(ListCell lc = edges.firstNode(); lc != null; lc = lc.succ()){
            graph.showEdge((Edge)lc.getInfo());
            // Clearing drops any earlier bends. routeEdges only adds points and never clears a
            // path itself, so it must follow this call if a fresh route is wanted.
            graph.getPath((Edge)lc.getInfo()).clearPoints();
        }
    }

    /**
     * Puts the hidden edges back with the points routeEdges gave them.
     */
    public void applyRoutes(){
        for(ListCell lc = edges.firstNode(); lc != null; lc = lc.succ()){
            graph.showEdge((Edge)lc.getInfo());
        }
    }

    /**
     * After this, every method that reads graph, edges or nodeInfos fails with a
     * NullPointerException, so it must be the last call.
     */
    public void dispose(){
        graph = null;
        edges = null;
        nodeInfos = null;
        context = null;
    }

    /**
     * Creates the node's channels from its current layout on first use and caches them, so
     * repeated calls return the same object. Note that a plain lookup here adds an entry, which
     * makes routeEdges visit that node.
     */
    public OrthogonalEdgeRouter.NodeChannels getNodeInfo(Node node){
        OrthogonalEdgeRouter.NodeChannels nc = (OrthogonalEdgeRouter.NodeChannels)nodeInfos.get(node);
        if(nc == null){
            nc = new OrthogonalEdgeRouter.NodeChannels(graph.getNodeLayout(node));
            nodeInfos.put(node, nc);
        }
        return nc;
    }

    public boolean hasNodeInfo(Node node){
        return nodeInfos.containsKey(node);
    }

    /**
     * Aliases of getNodeInfo and hasNodeInfo; getChannels, like getNodeInfo, creates an entry as a
     * side effect.
     */
    public OrthogonalEdgeRouter.NodeChannels getChannels(Node node){ return getNodeInfo(node); }
    public boolean hasChannels(Node node){ return hasNodeInfo(node); }

    /**
     * Sets up per-node state before routeEdges. Each edge is added to its source node's edgeList
     * and its free ends are filed in channel cells, so calling this twice would list every edge
     * twice.
     */
    public void distributeEdges(){
        for(ListCell lc = edges.firstNode(); lc != null; lc = lc.succ()){
            Edge edge = (Edge)lc.getInfo();
            OrthogonalEdgeRouter.NodeChannels info = getNodeInfo(edge.getSource());
            info.edgeList.add(edge);
            LayerPosition sourcePort = getSourceInfo(edge);
            LayerPosition targetPort = getTargetInfo(edge);
            // These flags hold when a port is not fixed, so only free ends are filed in a cell.
            // Fixed ends keep the graph's location and are projected onto the middle cell in
            // routeEdges.
            boolean sourceHasFixedLoc = !sourcePort.isFixed();
            boolean targetHasFixedLoc = !targetPort.isFixed();
            // The side values index dxs and dys, so they must lie in 0..3.
            int ss = OrthogonalEdgeRouter.sideOf(sourcePort.getSide(), 2);
            int ts = OrthogonalEdgeRouter.sideOf(targetPort.getSide(), 0);
            // Because + binds tighter than &, type is (ts - ss) mod 4, the number of steps from
            // the source side to the target side. For example ss = 3 and ts = 1 gives (1 + 4 - 3)
            // & 3 = 2, meaning opposite sides, while ss = ts gives 0, the same side.
            int type = ts + 4 - ss & 3;
            if(sourceHasFixedLoc || targetHasFixedLoc){
                // Types 1 and 2 use the last cell for the source and the first cell for the
                // target, type 3 does the reverse, and same-side edges share the middle cell.
                // alignPorts and routeEdges pick cells by the same rule, so all three must stay in
                // step.
                if(sourceHasFixedLoc){
                    switch(type){
                        case 1:
                        case 2:{
                            info.getLastCell(ss).edges.add(edge);
                            break;
                        }
                        case 3:{
                            info.getFirstCell(ss).edges.add(edge);
                            break;
                        }
                        case 0:{
                            info.getMiddleCell(ss).edges.add(edge);
                            break;
                        }
                    }
                }

                // The target cells are also taken from the source node's info, so both ends count
                // against that node's channels.
                if(targetHasFixedLoc){
                    switch(type){
                        case 1:
                        case 2:{
                            info.getFirstCell(ts).edges.add(edge);
                            break;
                        }
                        case 3:{
                            info.getLastCell(ts).edges.add(edge);
                            break;
                        }
                        case 0:{
                            info.getMiddleCell(ts).edges.add(edge);
                            break;
                        }
                    }
                }
            }
            // Sorting after each insertion leaves the list in comparator order once the loop ends.
            info.edgeList.sort(comparator);
        }
    }

    /**
     * Only advances the node's channel positions and produces no points.
     */
    public void routeNode(Node node){ alignPorts(node); }

    /**
     * Advances, one step per end, the same cells that routeEdges later takes positions from, for
     * every edge filed under the node. Type 2 also aligns the channel of side ss + 1 & 3, which
     * its detour runs through. The cells are not reset first.
     */
    public void alignPorts(Node node){
        OrthogonalEdgeRouter.NodeChannels info = getNodeInfo(node);
        for(ListCell lc = info.edgeList.firstNode(); lc != null; lc = lc.succ()){
            Edge edge = (Edge)lc.getInfo();
            LayerPosition sourcePort = getSourceInfo(edge);
            LayerPosition targetPort = getTargetInfo(edge);
            int ss = OrthogonalEdgeRouter.sideOf(sourcePort.getSide(), 2);
            int ts = OrthogonalEdgeRouter.sideOf(targetPort.getSide(), 0);
            int arrange = ts + 4 - ss & 3;
            switch (arrange){
                case 1:{
                    info.getLastCell(ss).advancePosition();
                    info.getFirstCell(ts).advancePosition();
                    break;
                }
                case 2:{
                    info.getLastCell(ss).advancePosition();
                    info.alignCells(ss + 1 & 3);
                    info.getFirstCell(ts).advancePosition();
                    break;
                }
                case 3:{
                    info.getFirstCell(ss).advancePosition();
                    info.getLastCell(ts).advancePosition();
                    break;
                }
                case 0:{
                    info.getMiddleCell(ss).advancePosition();
                    break;
                }
            }
        }
    }

    /**
     * Visits nodes in graph order and skips those without channel info. updateCells and resetCells
     * run before the first edge, so positions for each node count from the start. One
     * DoublyLinkedList is reused and cleared for every edge.
     */
    public void routeEdges(){
        Segment s = graph.nodes();
        while(s.valid()){
            Node n = s.getHead();
            if(hasNodeInfo(n)){
                OrthogonalEdgeRouter.NodeChannels info = getNodeInfo(n);
                info.updateCells(graph.getNodeLayout(n));
                info.resetCells();
                DoublyLinkedList path = new DoublyLinkedList();
                for(ListCell lc = info.edgeList.firstNode(); lc != null; lc= lc.succ()){
                    Edge edge = (Edge)lc.getInfo();
                    path.clear();
                    LayerPosition sourcePos = getSourceInfo(edge);
                    LayerPosition targetPos = getTargetInfo(edge);
                    int ss = OrthogonalEdgeRouter.sideOf(sourcePos.getSide(), 2);
                    int ts = OrthogonalEdgeRouter.sideOf(targetPos.getSide(), 0);
                    Point sp = null;
                    Point tp = null;
                    Point asp = null;
                    Point atp = null;
                    int type = ts + 4 - ss & 3;
                    // A fixed source keeps one coordinate of the graph's location and takes the
                    // other from the middle cell. On an odd side, which moves along x, x becomes
                    // the cell's position; on an even side, y becomes the cell's start.
                    if(sourcePos.isFixed()){
                        Point sourceLoc = graph.getSourceLocation(edge);
                        if((ss & 1) == 1){
                            sp = new Point(info.getMiddleCell(ss).position, sourceLoc.y);
                        }else{
                            sp = new Point(sourceLoc.x, info.getMiddleCell(ss).start);
                        }
                    }else{
                        switch(type){
                            case 0:{
                                OrthogonalEdgeRouter.Channel c = info.getMiddleCell(ss);
                                sp = c.getPointAt(c.nextPosition(), 0);
                                break;
                            }
                            case 1:
                            case 2:{
                                OrthogonalEdgeRouter.Channel c = info.getLastCell(ss);
                                sp = c.getPointAt(c.nextPosition(), 0);
                                break;
                            }
                            case 3:{
                                OrthogonalEdgeRouter.Channel c = info.getFirstCell(ss);
                                sp = c.getPointAt(c.nextPosition(), 0);
                                break;
                            }
                        }
                        graph.setSourceLocation(edge, sp);
                    }
                    // A fixed target is projected the same way as a fixed source. A free target
                    // takes its cell by the mirrored rule and is written back as the target
                    // location.
                    if(targetPos.isFixed()){
                        Point targetLoc = graph.getTargetLocation(edge);
                        if((ts & 1) == 1){
                            tp = new Point(info.getMiddleCell(ts).position, targetLoc.y);
                        }else{
                            tp = new Point(targetLoc.x, info.getMiddleCell(ts).start);
                        }
                    }else{
                        switch(type){
                            case 0:{
                                OrthogonalEdgeRouter.Channel c = info.getMiddleCell(ts);
                                tp = c.getPointAt(c.nextPosition(), 0);
                                break;
                            }
                            case 1:
                            case 2:{
                                OrthogonalEdgeRouter.Channel c = info.getFirstCell(ts);
                                tp = c.getPointAt(c.nextPosition(), 0);
                                break;
                            }
                            case 3:{
                                OrthogonalEdgeRouter.Channel c = info.getLastCell(ts);
                                tp = c.getPointAt(c.nextPosition(), 0);
                                break;
                            }
                        }
                        graph.setTargetLocation(edge, tp);
                    }
                    // asp and atp are stub points moved away from each port along its side's
                    // direction by a channel distance. The cases below add the bend points that
                    // lie between them.
                    switch(type){
                        // Both stubs use the same distance, taken from the source side's middle
                        // cell, so the segment between them runs parallel to that side.
                        // setPosition stores the advanced value back into the cell.
                        case 0:{
                            OrthogonalEdgeRouter.Channel c = info.getMiddleCell(ss);
                            double pos = c.advancePosition();
                            c.setPosition(pos);
                            asp = new Point(sp.x + (dxs[ss]) * pos, sp.y + (dys[ss]) * pos);
                            atp = new Point(tp.x + (dxs[ts]) * pos, tp.y + (dys[ts]) * pos);
                            break;
                        }
                        // Adjacent sides need one bend. With ss = 0 and ts = 1, asp lies cp above
                        // sp and atp lies cp to the right of tp; since ss is even the bend is
                        // (atp.x, asp.y), giving a horizontal segment followed by a vertical one.
                        case 1:{
                            double cp = info.getLastCell(ss).advancePosition();
                            asp = new Point(sp.x + ((dxs[ss]) * cp), sp.y + (dys[ss]) * cp);
                            cp = info.getFirstCell(ts).advancePosition();
                            atp = new Point(tp.x + (dxs[ts]) * cp, tp.y + (dys[ts]) * cp);
                            if((ss & 1) == 0){
                                path.add(new Point(atp.x, asp.y));
                            }else{
                                path.add(new Point(asp.x, atp.y));
                            }
                            break;
                        }
                        // Opposite sides need two bends through the channel of side ss + 1 & 3.
                        // alignCells gives that channel's distance, and spanAt (even side) or
                        // pointOnSide (odd side) turns it into the y or x of the line that both
                        // stubs run to.
                        case 2:{
                            int side = ss + 1 & 3;
                            double cp = info.getLastCell(ss).advancePosition();
                            asp = new Point(sp.x + ((dxs[ss]) * cp), sp.y + (dys[ss]) * cp);
                            cp = info.getFirstCell(ts).advancePosition();
                            atp = new Point(tp.x + (dxs[ts]) * cp, tp.y + (dys[ts]) * cp);
                            OrthogonalEdgeRouter.Channel c = info.getFirstCell(side);
                            cp = info.alignCells(side);
                            if((side & 1) == 0){
                                cp = c.spanAt(0, cp);
                                path.add(new Point(asp.x, cp));
                                path.add(new Point(atp.x, cp));
                            }else{
                                cp = c.pointOnSide(0, cp);
                                path.add(new Point(cp, asp.y));
                                path.add(new Point(cp, atp.y));
                            }
                            break;
                        }
                        // Mirrors case 1 with the first and last cells swapped; the bend is chosen
                        // by the same even/odd test on ss.
                        case 3:{
                            double cp = info.getFirstCell(ss).advancePosition();
                            asp = new Point(sp.x + ((dxs[ss]) * cp), sp.y + (dys[ss]) * cp);
                            cp = info.getLastCell(ts).advancePosition();
                            atp = new Point(tp.x + (dxs[ts]) * cp, tp.y + (dys[ts]) * cp);
                            if((ss & 1) == 0){
                                path.add(new Point(atp.x, asp.y));
                            }else{
                                path.add(new Point(asp.x, atp.y));
                            }
                            break;
                        }
                    }
                    // The stubs are added after the bends so the list reads asp, bends, atp, and
                    // the points are then added to the edge's path in that order.
                    path.addFirst(asp);
                    path.addLast(atp);
                    EdgePath eg = graph.getPath(edge);
                    for(ListCell ec = path.firstNode(); ec != null; ec= ec.succ()){
                        Point p = (Point)ec.getInfo();
                        eg.addPoint(p.x, p.y);
                    }
                }
            }
            s.next();
        }
    }

    /**
     * Reads the edge's source port. If the map or entry is missing or undefined, a defined target
     * port's side is reused for the source end. If there is no usable target port either, the
     * result is ofSide(1), the same value the north branch returns. A defined target port that is
     * on none of the four sides is returned unchanged.
     */
    LayerPosition getSourceInfo(Edge edge) {
        DataMap2 ds = graph.getDataMap(LayoutKeys.SOURCE_PORT_KEY);
        LayerPosition sourcePort = null;
        if (ds != null) {
            sourcePort = (LayerPosition)ds.get(edge);
        }
        if ((sourcePort == null) || sourcePort.isUndefined()) {
            ds = graph.getDataMap(LayoutKeys.TARGET_PORT_KEY);
            if (ds == null) {
                return  LayerPosition.ofSide((byte) 1);
            }
            sourcePort = (LayerPosition)ds.get(edge);
            if ((sourcePort == null) || sourcePort.isUndefined()) {
                return LayerPosition.ofSide((byte) 1);
            }
            if (sourcePort.isEast()) {
                return LayerPosition.ofSide((byte) 8);
            }
            if (sourcePort.isNorth()) {
                return LayerPosition.ofSide((byte) 1);
            }
            if (sourcePort.isWest()) {
                return LayerPosition.ofSide((byte) 4);
            }
            if (sourcePort.isSouth()) {
                return LayerPosition.ofSide((byte) 2);
            }
        }
        return sourcePort;
    }

    /**
     * Mirrors getSourceInfo with the two maps swapped; its default is ofSide(8), the same value
     * the east branch returns.
     */
    LayerPosition getTargetInfo(Edge edge) {
        DataMap2 ds = graph.getDataMap(LayoutKeys.TARGET_PORT_KEY);
        LayerPosition targetPort = null;
        if (ds != null) {
            targetPort = (LayerPosition)ds.get(edge);
        }
        if ((targetPort == null) || targetPort.isUndefined()) {
            ds = graph.getDataMap(LayoutKeys.SOURCE_PORT_KEY);
            if (ds == null) {
                return LayerPosition.ofSide((byte) 8);
            }
            targetPort = (LayerPosition)ds.get(edge);
            if ((targetPort == null) || targetPort.isUndefined()) {
                return LayerPosition.ofSide((byte) 8);
            }
            if (targetPort.isEast()) {
                return LayerPosition.ofSide((byte) 8);
            }
            if (targetPort.isNorth()) {
                return LayerPosition.ofSide((byte) 1);
            }
            if (targetPort.isWest()) {
                return LayerPosition.ofSide((byte) 4);
            }
            if (targetPort.isSouth()) {
                return LayerPosition.ofSide((byte) 2);
            }
        }
        return targetPort;
    }

    public void setEdgeLength(double edgeLength) {
        this.edgeLength = edgeLength;
    }

    /**
     * sides maps type 2 (opposite sides) to 1 and all other types to 0, so type-2 edges sort after
     * every other edge. Two type-2 edges sort with the larger min(ss, ts) first, and any other
     * pair in the same group sorts by ascending source side. For example, type-2 edges with
     * minimum sides 0 and 1 compare as -0 + 1 = 1, so the first goes after the second.
     */
    final class EdgeComparator implements Comparator{
        int[] sides = new int[]{0, 0, 1, 0};
        public int compare(Object o1, Object o2){
            LayerPosition sp1 = getSourceInfo((Edge)o1);
            LayerPosition sp2 = getSourceInfo((Edge)o2);
            LayerPosition tp1 = getTargetInfo((Edge)o1);
            LayerPosition tp2 = getTargetInfo((Edge)o2);
            int ss1 = OrthogonalEdgeRouter.sideOf(sp1.getSide(), 2);
            int ss2 = OrthogonalEdgeRouter.sideOf(sp2.getSide(), 2);
            int ts1 = OrthogonalEdgeRouter.sideOf(tp1.getSide(), 0);
            int ts2 = OrthogonalEdgeRouter.sideOf(tp2.getSide(), 0);
            int arrange1 = ts1 + 4 - ss1 & 3;
            int arrange2 = ts2 + 4 - ss2 & 3;
            if(arrange1 == 2 && arrange2 == 2){
                return -Math.min(ss1, ts1) + Math.min(ss2, ts2);
            }
            int x = sides[arrange1];
            int y = sides[arrange2];
            if(x == y){
                return ss1 - ss2;
            }
            return x - y;
        }
    }
}
