package bcc;

import java.util.Vector;

import app.util.MapBase;
import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.routing2.EdgeRef;
import app.routing2.FaceCursor;
import app.routing2.NodeRef;
import app.routing2.NodeValueSetter;

/**
 * Extension of EdgeRef that allows to route an edge along the outer face
 * of an attached EdgeRef. See routeEdge() for more information.
 */

public class OuterFaceRouter extends EdgeRef {

	public static final double CRITICAL_COST = 100.0;

	// input parameters
	private AttributeAccessor nodeRank;
	private EdgeRef source;
	private Graph graph;

	private DataMap edgeWeights;
	private NodeValueSetter nodeSequences;
	private NodeValueSetter minIndices;
	private NodeValueSetter nodeEndpoints;
	private DataMap mirroredEdges;
	private Vector leftFace, rightFace;
	private final AttributeAccessor nodeLabels;
	private EdgeOrientation sideOf;

	// the set of edges to be avoided when creating routes for the edges
	// they separate (or null). 
	private DataMap avoidedEdges = null;
	private DataMap preferredEdges = null;
	
	protected int maxLevel = 0;


	/**
	 * Constructor.
	 *
	 * @param source	structure to route an edge along its outer face
	 */
	public OuterFaceRouter(EdgeRef source, EdgeOrientation orientation) {
		super(new Graph());
		this.source = source;
		graph = this.source.getGraph();
		sideOf = orientation;

		nodeRank = graph.createNodeMap();

		leftFace = new Vector();
		rightFace = new Vector();

		nodeLabels = super.getGraph().createNodeMap();
		edgeWeights = super.getGraph().createEdgeMap();

		nodeSequences = this.source.createFaceMap();
		nodeEndpoints = this.source.createFaceMap();
		mirroredEdges = super.getGraph().createEdgeMap();
	}

	/**
	 * Sets the set of edges which should be avoided when creating routes.
	 */	
	public void setAvoidedEdges(DataMap edges) {
		avoidedEdges = edges;
	}

	/**
	 * Sets the set of edges which should be used (if possible) when creating routes.
	 */	
	public void setPreferredEdges(DataMap edges) {
		preferredEdges = edges;
	}

	/**
	 * Mimic the given edge along the outer face of the source. The
	 * edge list that connects the two endpoints of the edge is also needed
	 * and must be provided by the calling method.
	 *
	 * @param edge	The edge to be routed
	 * @param path	The path connecting the end-nodes of <tt>edge</tt>
	*/
	public void routeEdge(Edge edge, EdgeList path) {

		// The edge is appended to path only for this call and removed again at the end, so on
		// normal return the caller's path is unchanged.
		Graph localGraph = super.getGraph();
		path.add(edge);
		
		// create this graph object that will be used for the actual routing
		EdgeCursor nc = path.cursor();
		while (nc.ok()) {
			graph.reinsertEdge(nc.edge());
			nc.next();
		}
		// Levels are assigned between the two passes over the path edges, graph.reinsertEdge before and
		// graph.removeEdge after. Keep that order.
		this.maxLevel = assignLevels(nodeRank);
		nc = path.cursor();
		while (nc.ok()) {
			graph.removeEdge(nc.edge());
			nc.next();
		}

		minIndices = source.createFaceMap();

		FaceCursor fc = source.getFaces();
		while (fc.ok()) {
			NodeRef face = fc.getFace();
			// A face with no edges keeps Integer.MAX_VALUE as its minimum index. It gets no nodes,
			// because 0 - MAX_VALUE is negative.
			int newOffset = Integer.MAX_VALUE;
			int newEnd = 0;
			EdgeCursor nc2 = face.edges();
			while (nc2.ok()) {
				Edge currEdge = nc2.edge();
				Node n0 = currEdge.getSource();
				Node n1 = currEdge.getTarget();

				// The minimum is taken over the getSource() ends and the maximum over the getTarget() ends. For
				// indices 2 to 5 the face gets 3 nodes labelled 2, 3 and 4.
				newOffset = Math.min(newOffset,getNodeIndex(n0));
				newEnd = Math.max(newEnd,getNodeIndex(n1));
				nc2.next();
			}
			minIndices.setValue(face, newOffset);

			// The outer face gets a left and a right chain instead of a stored sequence, so
			// getNodeSequence returns null for it.
			if (face == source.getOuterFace()) {

				// nodes for the left and right side of the outer face
				for (int i=0; i<(newEnd-newOffset); i++) {
					Node newLeftNode = localGraph.createNode();
					leftFace.addElement(newLeftNode);
					this.nodeLabels.set(newLeftNode, "LO"+(newOffset+i));
					Node newRightNode = localGraph.createNode();
					rightFace.addElement(newRightNode);
					nodeLabels.set(newRightNode, "RO"+(newOffset+i));
				}
				
			} else {

				// the new sequence is not created from an existing one, so new nodes have to be created
				Vector newSequence = new Vector(newEnd-newOffset);
				for (int i=0; i<(newEnd-newOffset); i++) {
					Node newNode = localGraph.createNode();
					nodeLabels.setInt(newNode,newOffset+i);
					newSequence.addElement(newNode);
				}	
				setNodeSequence(face, newSequence);

			}
			fc.next();
		}
		

		FaceCursor fc2 = source.getFaces();
		while (fc2.ok()) {
			NodeRef currFace = fc2.getFace();
			// The outer face is skipped here because its two chains are linked in the loops below.
			if (!currFace.equals(source.getOuterFace())) {
				Vector seq = getNodeSequence(currFace);
				for (int i=1; i<seq.size(); i++) {
					Edge newEdge = localGraph.createEdge((Node)seq.elementAt(i-1),(Node)seq.elementAt(i));
					// Consecutive nodes of one face are joined at zero cost, so moving along a
					// face is free.
					setEdgeWeight(newEdge,0.0);
				}
			}
			fc2.next();
		}
		for (int i=1; i<leftFace.size(); i++) {
			Edge newEdge = localGraph.createEdge((Node)leftFace.elementAt(i-1),(Node)leftFace.elementAt(i));
			setEdgeWeight(newEdge,0.0);
		}	
		for (int i=1; i<rightFace.size(); i++) {
			Edge newEdge = localGraph.createEdge((Node)rightFace.elementAt(i-1),(Node)rightFace.elementAt(i));
			setEdgeWeight(newEdge,0.0);
		}	


		
		EdgeCursor nc3 = graph.edges();
		while (nc3.ok()) {
			Edge currEdge = nc3.edge();
			Edge currMirror = source.getReverse(nc3.edge());
			NodeRef fe1 = source.getFace(currEdge);
			NodeRef fe2 = source.getFace(currMirror);
			Vector seq1 = getEdgeSequence(currEdge);
			Vector seq2 = getEdgeSequence(currMirror);

			if (seq1 == null) seq1 = this.leftFace;
			if (seq2 == null) seq2 = this.rightFace;

			int minIndex1 = minIndices.getInt(fe1);
			int minIndex2 = minIndices.getInt(fe2);

			int rank0 = Math.min(nodeRank.getInt(currEdge.getSource()),nodeRank.getInt(currEdge.getTarget()));
			int rank1 = Math.max(nodeRank.getInt(currEdge.getSource()),nodeRank.getInt(currEdge.getTarget()));
			// One crossing edge is made per rank in [rank0, rank1). With ranks 3 and 6 and a
			// minimum index of 2, positions 1 to 3 of seq1 are used. A rank below the face's
			// minimum index makes elementAt throw.
			for (int i=rank0; i<rank1; i++) {
				Edge newEdge = localGraph.createEdge((Node)seq1.elementAt(i-minIndex1),(Node)seq2.elementAt(i-minIndex2));

				// Preference is checked only for currEdge and wins over avoidance, which checks
				// both currEdge and its mirror. Costs are 1 for preferred, CRITICAL_COST for
				// avoided and 10 otherwise.
				if ((this.preferredEdges!=null)&&(this.preferredEdges.getBoolean(currEdge))) {
					setEdgeWeight(newEdge, 1);
				} else {
					if ((this.avoidedEdges!=null)&&(this.avoidedEdges.getBoolean(currEdge)||this.avoidedEdges.getBoolean(currMirror))) {
						setEdgeWeight(newEdge, OuterFaceRouter.CRITICAL_COST);
					} else {
						setEdgeWeight(newEdge, 10);
					}
				}
				// Each crossing edge records which edge it crosses.
				setMirroredEdge(newEdge,currEdge);

			}			
			nc3.next();
		}

		source.computeFaces();
		path.remove(edge);
	}


	/**
	 * Sets the endpoint for a given face using the face map
	 * created by the source.
	 */			
	protected void setNodeEndpoint(NodeRef face, Node endpoint) {
		this.nodeEndpoints.setValue(face, endpoint);
	}

	/**
	 * Returns the endpoint for a given face using the face map
	 * created by the source.
	 */				
	protected Node getNodeEndpoint(NodeRef face) {
		return (Node)this.nodeEndpoints.get(face);
	}

	/**
	 * Returns the mirrored edge of the given edge.
	 */
	protected Edge getMirroredEdge(Edge edge) {
		return (Edge)mirroredEdges.get(edge);
	}

	/**
	 * Sets the mirrored edge of the given edge.
	 */
	protected void setMirroredEdge(Edge e1, Edge e2) {
		mirroredEdges.set(e1,e2);
	}

	/**
	 * Sets the cost value for all edges to the given value
	 */
	public void setAllEdgeWeights(double cost) {
		EdgeCursor nc = getGraph().edges();
		while (nc.ok()) {
			edgeWeights.setDouble(nc.edge(),cost);
			nc.next();
		}
	}

	/**
	 * Returns the map of edge weights.
	 */
	protected DataMap getEdgeWeights() {
		return this.edgeWeights;
	}

	/**
	 * Returns the weight of an edge.
	 */
	protected double getEdgeWeight(Edge edge) {
		return this.edgeWeights.getDouble(edge);
	}

	/**
	 * Set the weight of an edge.
	 */
	protected void setEdgeWeight(Edge edge, double weight) {
		edgeWeights.setDouble(edge,weight);
	}

	/**
	 * Sets the label for a node.
	 */
	protected void setNodeLabel(Node node, Object label) {
		nodeLabels.set(node,label);
	}

	/**
	 * Gets the label for a node.
	 */
	protected Object getNodeLabel(Node node) {
		return nodeLabels.get(node);
	}

	/**
	 * Returns the minimum node index of the edges incident with the face.
	 */
	protected int getMinIndex(NodeRef face) {
		return minIndices.getInt(face);
	}

	/**
	 * Returns the index of a given node as stored by the <tt>nodeRank</tt> member.
	 */
	protected int getNodeIndex(Node node) {
		return nodeRank.getInt(node);
	}

	/**
	 * Returns the node sequence of a face.
	 * This sequence was previously set by setNodeSequence and is stored in nodeSequences.
	 */
	private Vector getNodeSequence(NodeRef face) {
		return (Vector)this.nodeSequences.get(face);
	}

	/**
	 * Sets the node-sequence for a face as a <tt>Vector</tt> of nodes
	 * using the face map created by the source.
	 */
	private void setNodeSequence(NodeRef face, Vector sequence) {
		nodeSequences.setValue(face,sequence);
	}

	/**
	 * Returns the node sequence of the face of an edge. If that face has none,
	 * the left or right outer face sequence is returned, depending on the side of the edge.
	 */
	protected Vector getEdgeSequence(Edge edge) {
		Vector seq = getNodeSequence(source.getFace(edge));
		if (seq == null) {
			// An attachTo value of 1 selects the left chain, and any other value selects the right
			// one.
			if (this.sideOf.attachTo(edge) == 1) {
				seq = leftFace;
			} else {
				seq = rightFace;
			}
		}
		return seq;
	}

	/**
	 * Returns the node-sequence for the left face.
	 */
	protected Vector getLeftFace() {
		return this.leftFace;
	}

	/**
	 * Returns the node-sequence for the right face.
	 */
	protected Vector getRightFace() {
		return this.rightFace;
	}

	/**
	 * Returns true if the given node-sequence vector is either the left or the
	 * right face vector, and returns false otherwise.
	 */
	protected boolean isOuterFace(Vector vector) {
		// Vector.equals compares contents. If both outer chains are empty, any empty vector
		// matches.
		if (vector.equals(this.leftFace)||vector.equals(this.rightFace)) return true;
		return false;
	}

	/**
	 * Returns the opposite outer face, i.e. if the given node-sequence
	 * vector corresponds to the left, then the right face
	 * is returned, and if it corresponds to the right one, then the left
	 * face is returned. An exception is thrown if neither the left nor 
	 * the right one is given.
	 */
	protected Vector getOppositeFace(Vector vec) {
		if (vec.equals(this.leftFace)) return this.rightFace;
		if (vec.equals(this.rightFace)) return this.leftFace;
		throw new RuntimeException("given vector equals neither the left nor the right outer face vector!");
	}


	/**
	 * Assigns a level to each node reached over the left-side edges and
	 * returns the highest level.
	 */
	int assignLevels(AttributeAccessor nodeRank) {
		MapBase filter = new MapBase() {
			public boolean getBoolean(Object obj) {
				// Only edges whose attachTo value is 1 are passed to collectFringe.
				if (sideOf.attachTo((Edge)obj) == 1) return true;
				return false;
			}
		};
		EdgePath nodes = ComponentFinder.collectFringe(this.graph,filter);

		int maxLevel = 0;
		Segment s = nodes.cursor();
		while (s.ok()) {
			// All collected nodes start at -1, so a neighbour not yet levelled does not raise the
			// maximum.
			nodeRank.setInt(s.node(),-1);
			s.next();
		}
		s = nodes.cursor();
		while (s.ok()) {
			Node n = s.node();
			int max = -1;
			Segment s2 = n.neighbors();
			while (s2.ok()) {
				max = Math.max(max,nodeRank.getInt(s2.node()));
				s2.next();
			}
			// A node's level is one more than the highest rank among the nodes n.neighbors() yields.
			// With ranks 0 and 2 it becomes 3, and with none yet levelled it becomes 0. Results
			// depend on the order of nodes.cursor().
			nodeRank.setInt(n,max+1);
			maxLevel = Math.max(maxLevel,max+1);
			s.next();
		}
		return maxLevel;
	}


	/**
	 * Disposes the maps created by this instance and then the underlying structure.
	 */
	@Override
	public void dispose() {
		Graph g = super.getGraph();
		// The maps go back to the graphs they were created on before super.d() runs.
		this.graph.disposeNodeMap(this.nodeRank);
		g.disposeEdgeMap(this.edgeWeights);
		this.source.disposeFaceMap(this.nodeSequences);
		this.source.disposeFaceMap(this.minIndices);
		this.source.disposeFaceMap(this.nodeEndpoints);
		g.disposeEdgeMap(this.mirroredEdges);
		super.dispose();
	}

}
