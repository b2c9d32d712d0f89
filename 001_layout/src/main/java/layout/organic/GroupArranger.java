package layout.organic;

import java.awt.Rectangle;

import app.util.GraphPruner;
import app.layout.ports.RadialTreeLayouter;
import app.labellayout.LayoutGraph;
import app.core.AttributeAccessor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.core.Edge;
import app.dominators.GraphUtils;
import geom.Dimension2D;
import geom.Point;

// internal class that manages the layout of connected components first
// it also defines a radial arrangement for the paths created
// from the subgraphs induced by the paths/connected components
class GroupArranger {

    LayoutGraph graph;
    AttributeAccessor boxes;
    EdgeList[] subgraphs;
    EdgePath[] paths;
    GraphPruner router;
    boolean done = false;

    GroupArranger(LayoutGraph graph) {
        this.graph = graph;
    }

    // lays out each of the components separately using a radial layout
    void layoutComponents() {
        boxes = graph.createNodeMap();
        router = new GraphPruner(graph);
        paths = GraphUtils.findSubtreeGroups(graph);
        subgraphs = GraphUtils.buildComponents(graph, paths);

        RadialTreeLayouter layouter = new RadialTreeLayouter();
        if (paths.length == 1 && paths[0].size() == graph.getNodeCount()) {
            layouter.setLeafSpan(360);
        } else {
            layouter.setLeafSpan(360);
        }

        // The graph starts empty so each component is laid out on its own nodes.
        router.removeAllNodes();
        for (int i = 0; i < subgraphs.length; i++) {
            EdgeList g = subgraphs[i];
            ensureEdgeNodes(g.nodeCursor());
            layouter.doLayoutCore(graph);
            Node root = paths[i].getStartNode();
            // need to remember the original dimensions for postprocessing
            Dimension2D dim = graph.getNodeSize(root);
            Rectangle rect = graph.getBoundingBox();
            // The root takes the scratch size during layout; the box keeps its original size so
            // spreadNodes can restore it.
            graph.setSize(root, rect.width, rect.height);
            rect.setSize((int) dim.getWidth(), (int) dim.getHeight());
            boxes.set(root, rect);
            // Processes all queued nodes before the next component is added.
            while (!graph.isEmpty())
                router.removeNodeWithEdges(graph.firstNode());
        }
        router.flushAll();
        // of each path only the first node stays, the others are removed
        for (int i = 0; i < paths.length; i++) {
            Segment segment = paths[i].getSegment();
            if (segment.hasNext()) {
                // The first node is skipped so that it stays in the graph.
                segment.getHead();
                segment.advance();
                while (segment.hasNext()) {
                    router.removeNodeWithEdges(segment.getHead());
                    segment.advance();
                }
            }
        }
    }

    // spreads out the components around the root of the combined graph.
    // The x,y coordinates for the nodes are assumed to be relative to the
    // root node of each component. Each component is rotated towards its
    // neighbours in other components and then shifted to the location of
    // its root.
    void spreadNodes() {
        router.flushAll();
        int[] levels = new int[graph.getNodeCount()];
        // all nodes in one path get the same label, i.e. start of path
        // gets an index starting with 1
        for (int i = 0; i < paths.length; i++) {
            Segment path = paths[i].getSegment();
            while (path.hasNext()) {
                // Labels start at 1 so that 0 marks a node on no path.
                levels[path.getHead().getIndex()] = i + 1;
                path.advance();
            }
        }
        for (int i = 0; i < paths.length; i++) {
            EdgePath p = paths[i];
            Node root = p.getStartNode();
            // get the new location of the root node in combined graph
            Point load = graph.getLocation(root);
            // get the original size of the box for the root node
            Rectangle rect = (Rectangle) boxes.get(root);
            Dimension2D dim = graph.getNodeSize(root);
            // determine the translation vector for the component
            double tx = load.getX() - dim.getWidth() / 2;
            double ty = load.getY() - dim.getHeight() / 2;
            // compensate new for the old location of root
            tx -= rect.x;
            ty -= rect.y;
            // reset attributes at root that are needed for computation
            graph.setSize(root, rect.width, rect.height);
            // The root goes to the origin because component coordinates are relative to it and the
            // rotation turns about the origin.
            graph.setLocation(root, 0d, 0d);
            // adjusting of the angle
            int level = levels[root.getIndex()];
            double dx = 0,
                    dy = 0;
            EdgeCursor ec = root.edgeCursor();
            while (ec.hasNext()) {
                Edge e = ec.currentNode();
                Node node = e.getOpposite(root);
                // Only neighbours in other paths count towards the direction of the component.
                if (levels[node.getIndex()] != level) {
                    double vx = load.getX() - graph.getX(node);
                    double vy = load.getY() - graph.getY(node);
                    // Each neighbour direction is made unit length so near and far neighbours
                    // weigh the same.
                    double len = Math.sqrt(vx * vx + vy * vy);
                    vx /= len;
                    vy /= len;
                    dx += vx;
                    dy += vy;
                }
                ec.advance();
            }
            if (dx != 0 || dy != 0) {
                double len = Math.sqrt(dx * dx + dy * dy);
                dx /= len;
                dy /= len;
                rotatePath(p.getSegment(), dx, dy);
            }
            // adjust nodes to final position by translating computed
            // vector
            Segment seg = p.getSegment();
            while (seg.hasNext()) {
                Node node = seg.getHead();
                graph.moveBy(node, tx, ty);
                seg.advance();
            }
        }
        graph.disposeNodeMap(boxes);
        // These references are cleared, so spreadNodes needs a new layoutComponents call before it
        // can run again.
        subgraphs = null;
        paths = null;
        router = null;
    }

    // rotates a path given by the segment, the vector given by dx, dy has
    // to be unit length
    void rotatePath(Segment seg, double dx, double dy) {
        seg.rewind();
        while (seg.hasNext()) {
            Node node = seg.getHead();
            double x = graph.getX(node);
            double y = graph.getY(node);
            // Rotates about the origin by the angle whose cosine is dx and sine is dy; with dx=0,
            // dy=1 the point (1,0) goes to (0,1). The unit length keeps distances unchanged.
            graph.setLocation(seg.getHead(), x * dx - y * dy, x * dy + y * dx);
            seg.advance();
        }
    }

    // adds the end nodes and the edges of the given cursor to the graph
    // where they are missing
    void ensureEdgeNodes(EdgeCursor ec) {
        // Rewinds so that every edge is visited from the start.
        ec.rewind();
        while (ec.hasNext()) {
            Edge e = ec.currentNode();
            if (!graph.containsNode(e.getSource()))
                graph.addNode(e.getSource());
            if (!graph.containsNode(e.getTarget()))
                graph.addNode(e.getTarget());
            if (!graph.containsEdge(e))
                graph.addEdge(e);
            ec.advance();
        }
    }
}
