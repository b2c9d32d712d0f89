package bcc;

import java.util.Vector;

import app.util.ab;
import app.core.x;
import app.core.y_2;
import app.core.z;

/**
 * Extension of y.c.i.h that allows to route an edge along the outer face
 * of an attached y.c.i.h. See routeEdge() for more information.
 */

public class OuterFaceRouter extends y.c.i.h {

	public static final double CRITICAL_COST = 100.0;

	// input parameters
	private y.d.i nodeRank;
	private y.c.i.h source;
	private y.d.d graph;

	private y.d.j edgeWeights;
	private y.c.i.d nodeSequences;
	private y.c.i.d minIndices;
	private y.c.i.d nodeEndpoints;
	private y.d.j mirroredEdges;
	private Vector leftFace, rightFace;
	private final y.d.i nodeLabels;
	private EdgeOrientation sideOf;

	// the set of edges to be avoided when creating routes for the edges
	// they separate (or null). 
	private y.d.j avoidedEdges = null;
	private y.d.j preferredEdges = null;
	
	protected int maxLevel = 0;


	/**
	 * Constructor.
	 *
	 * @param source	structure to route an edge along its outer face
	 */
	public OuterFaceRouter(y.c.i.h source, EdgeOrientation orientation) {
		super(new y.d.d());
		this.source = source;
		graph = this.source.h();
		sideOf = orientation;

		nodeRank = graph.f();

		leftFace = new Vector();
		rightFace = new Vector();

		nodeLabels = super.h().f();
		edgeWeights = super.h().t();

		nodeSequences = this.source.long_();
		nodeEndpoints = this.source.long_();
		mirroredEdges = super.h().t();
	}

	/**
	 * Sets the set of edges which should be avoided when creating routes.
	 */	
	public void setAvoidedEdges(y.d.j edges) {
		avoidedEdges = edges;
	}

	/**
	 * Sets the set of edges which should be used (if possible) when creating routes.
	 */	
	public void setPreferredEdges(y.d.j edges) {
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
	public void routeEdge(y.d.h edge, y.d.a path) {

		// The edge is appended to path only for this call and removed again at the end, so on
		// normal return the caller's path is unchanged.
		y.d.d localGraph = super.h();
		path.add(edge);
		
		// create this graph object that will be used for the actual routing
		z nc = path.c();
		while (nc.do_()) {
			graph.a(nc.c());
			nc.if_();
		}
		// Levels are assigned between the two passes over the path edges, graph.a before and
		// graph.case__2 after. Keep that order.
		this.maxLevel = assignLevels(nodeRank);
		nc = path.c();
		while (nc.do_()) {
			graph.case__2(nc.c());
			nc.if_();
		}

		minIndices = source.long_();

		y.c.i.z fc = source.void_();
		while (fc.do_()) {
			y.c.i.n face = fc.char_();
			// A face with no edges keeps Integer.MAX_VALUE as its minimum index. It gets no nodes,
			// because 0 - MAX_VALUE is negative.
			int newOffset = Integer.MAX_VALUE;
			int newEnd = 0;
			z nc2 = face.a();
			while (nc2.do_()) {
				y.d.h currEdge = nc2.c();
				y_2 n0 = currEdge.j();
				y_2 n1 = currEdge.h();

				// The minimum is taken over the j() ends and the maximum over the h() ends. For
				// indices 2 to 5 the face gets 3 nodes labelled 2, 3 and 4.
				newOffset = Math.min(newOffset,getNodeIndex(n0));
				newEnd = Math.max(newEnd,getNodeIndex(n1));
				nc2.if_();
			}
			minIndices.a(face, newOffset);

			// The outer face gets a left and a right chain instead of a stored sequence, so
			// getNodeSequence returns null for it.
			if (face == source.char_()) {

				// nodes for the left and right side of the outer face
				for (int i=0; i<(newEnd-newOffset); i++) {
					y_2 newLeftNode = localGraph.try__2();
					leftFace.addElement(newLeftNode);
					this.nodeLabels.a(newLeftNode, "LO"+(newOffset+i));
					y_2 newRightNode = localGraph.try__2();
					rightFace.addElement(newRightNode);
					nodeLabels.a(newRightNode, "RO"+(newOffset+i));
				}
				
			} else {

				// the new sequence is not created from an existing one, so new nodes have to be created
				Vector newSequence = new Vector(newEnd-newOffset);
				for (int i=0; i<(newEnd-newOffset); i++) {
					y_2 newNode = localGraph.try__2();
					nodeLabels.a(newNode,newOffset+i);
					newSequence.addElement(newNode);
				}	
				setNodeSequence(face, newSequence);

			}
			fc.if_();
		}
		

		y.c.i.z fc2 = source.void_();
		while (fc2.do_()) {
			y.c.i.n currFace = fc2.char_();
			// The outer face is skipped here because its two chains are linked in the loops below.
			if (!currFace.equals(source.char_())) {
				Vector seq = getNodeSequence(currFace);
				for (int i=1; i<seq.size(); i++) {
					y.d.h newEdge = localGraph.a((y_2)seq.elementAt(i-1),(y_2)seq.elementAt(i));
					// Consecutive nodes of one face are joined at zero cost, so moving along a
					// face is free.
					setEdgeWeight(newEdge,0.0);
				}
			}
			fc2.if_();
		}
		for (int i=1; i<leftFace.size(); i++) {
			y.d.h newEdge = localGraph.a((y_2)leftFace.elementAt(i-1),(y_2)leftFace.elementAt(i));
			setEdgeWeight(newEdge,0.0);
		}	
		for (int i=1; i<rightFace.size(); i++) {
			y.d.h newEdge = localGraph.a((y_2)rightFace.elementAt(i-1),(y_2)rightFace.elementAt(i));
			setEdgeWeight(newEdge,0.0);
		}	


		
		z nc3 = graph.int__3();
		while (nc3.do_()) {
			y.d.h currEdge = nc3.c();
			y.d.h currMirror = source.byte_(nc3.c());
			y.c.i.n fe1 = source.if__2(currEdge);
			y.c.i.n fe2 = source.if__2(currMirror);
			Vector seq1 = getEdgeSequence(currEdge);
			Vector seq2 = getEdgeSequence(currMirror);

			if (seq1 == null) seq1 = this.leftFace;
			if (seq2 == null) seq2 = this.rightFace;

			int minIndex1 = minIndices.a(fe1);
			int minIndex2 = minIndices.a(fe2);

			int rank0 = Math.min(nodeRank.a(currEdge.j()),nodeRank.a(currEdge.h()));
			int rank1 = Math.max(nodeRank.a(currEdge.j()),nodeRank.a(currEdge.h()));
			// One crossing edge is made per rank in [rank0, rank1). With ranks 3 and 6 and a
			// minimum index of 2, positions 1 to 3 of seq1 are used. A rank below the face's
			// minimum index makes elementAt throw.
			for (int i=rank0; i<rank1; i++) {
				y.d.h newEdge = localGraph.a((y_2)seq1.elementAt(i-minIndex1),(y_2)seq2.elementAt(i-minIndex2));

				// Preference is checked only for currEdge and wins over avoidance, which checks
				// both currEdge and its mirror. Costs are 1 for preferred, CRITICAL_COST for
				// avoided and 10 otherwise.
				if ((this.preferredEdges!=null)&&(this.preferredEdges.if_(currEdge))) {
					setEdgeWeight(newEdge, 1);
				} else {
					if ((this.avoidedEdges!=null)&&(this.avoidedEdges.if_(currEdge)||this.avoidedEdges.if_(currMirror))) {
						setEdgeWeight(newEdge, OuterFaceRouter.CRITICAL_COST);
					} else {
						setEdgeWeight(newEdge, 10);
					}
				}
				// Each crossing edge records which edge it crosses.
				setMirroredEdge(newEdge,currEdge);

			}			
			nc3.if_();
		}

		source.goto_();
		path.remove(edge);
	}


	/**
	 * Sets the endpoint for a given face using the face map
	 * created by the source.
	 */			
	protected void setNodeEndpoint(y.c.i.n face, y_2 endpoint) {
		this.nodeEndpoints.a(face, endpoint);
	}

	/**
	 * Returns the endpoint for a given face using the face map
	 * created by the source.
	 */				
	protected y_2 getNodeEndpoint(y.c.i.n face) {
		return (y_2)this.nodeEndpoints.for_(face);
	}

	/**
	 * Returns the mirrored edge of the given edge.
	 */
	protected y.d.h getMirroredEdge(y.d.h edge) {
		return (y.d.h)mirroredEdges.for_(edge);
	}

	/**
	 * Sets the mirrored edge of the given edge.
	 */
	protected void setMirroredEdge(y.d.h e1, y.d.h e2) {
		mirroredEdges.a(e1,e2);
	}

	/**
	 * Sets the cost value for all edges to the given value
	 */
	public void setAllEdgeWeights(double cost) {
		z nc = h().int__3();
		while (nc.do_()) {
			edgeWeights.a(nc.c(),cost);
			nc.if_();
		}
	}

	/**
	 * Returns the map of edge weights.
	 */
	protected y.d.j getEdgeWeights() {
		return this.edgeWeights;
	}

	/**
	 * Returns the weight of an edge.
	 */
	protected double getEdgeWeight(y.d.h edge) {
		return this.edgeWeights.do_(edge);
	}

	/**
	 * Set the weight of an edge.
	 */
	protected void setEdgeWeight(y.d.h edge, double weight) {
		edgeWeights.a(edge,weight);
	}

	/**
	 * Sets the label for a node.
	 */
	protected void setNodeLabel(y_2 node, Object label) {
		nodeLabels.a(node,label);
	}

	/**
	 * Gets the label for a node.
	 */
	protected Object getNodeLabel(y_2 node) {
		return nodeLabels.for_(node);
	}

	/**
	 * Returns the minimum node index of the edges incident with the face.
	 */
	protected int getMinIndex(y.c.i.n face) {
		return minIndices.a(face);
	}

	/**
	 * Returns the index of a given node as stored by the <tt>nodeRank</tt> member.
	 */
	protected int getNodeIndex(y_2 node) {
		return nodeRank.a(node);
	}

	/**
	 * Returns the node sequence of a face.
	 * This sequence was previously set by setNodeSequence and is stored in nodeSequences.
	 */
	private Vector getNodeSequence(y.c.i.n face) {
		return (Vector)this.nodeSequences.for_(face);
	}

	/**
	 * Sets the node-sequence for a face as a <tt>Vector</tt> of nodes
	 * using the face map created by the source.
	 */
	private void setNodeSequence(y.c.i.n face, Vector sequence) {
		nodeSequences.a(face,sequence);
	}

	/**
	 * Returns the node sequence of the face of an edge. If that face has none,
	 * the left or right outer face sequence is returned, depending on the side of the edge.
	 */
	protected Vector getEdgeSequence(y.d.h edge) {
		Vector seq = getNodeSequence(source.if__2(edge));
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
	int assignLevels(y.d.i nodeRank) {
		ab filter = new ab() {
			public boolean if_(Object obj) {
				// Only edges whose attachTo value is 1 are passed to collectFringe.
				if (sideOf.attachTo((y.d.h)obj) == 1) return true;
				return false;
			}
		};
		x nodes = ComponentFinder.collectFringe(this.graph,filter);

		int maxLevel = 0;
		y.d.e s = nodes.f();
		while (s.do_()) {
			// All collected nodes start at -1, so a neighbour not yet levelled does not raise the
			// maximum.
			nodeRank.a(s.void_(),-1);
			s.if_();
		}
		s = nodes.f();
		while (s.do_()) {
			y_2 n = s.void_();
			int max = -1;
			y.d.e s2 = n.new_();
			while (s2.do_()) {
				max = Math.max(max,nodeRank.a(s2.void_()));
				s2.if_();
			}
			// A node's level is one more than the highest rank among the nodes n.new_() yields.
			// With ranks 0 and 2 it becomes 3, and with none yet levelled it becomes 0. Results
			// depend on the order of nodes.f().
			nodeRank.a(n,max+1);
			maxLevel = Math.max(maxLevel,max+1);
			s.if_();
		}
		return maxLevel;
	}


	/**
	 * Disposes the maps created by this instance and then the underlying structure.
	 */
	@Override
	public void d() {
		y.d.d g = super.h();
		// The maps go back to the graphs they were created on before super.d() runs.
		this.graph.a(this.nodeRank);
		g.a(this.edgeWeights);
		this.source.a(this.nodeSequences);
		this.source.a(this.minIndices);
		g.a(this.mirroredEdges);
		super.d();
	}

}
