/*
 * Lays out a graph of family and individual nodes one generation at a time. doLayoutCore first
 * checks for the family type provider and, when the graph already has group nodes, hides them and
 * the edges that join a group node to a non-group node. buildGroups and splitComponents then cut
 * the graph into family groups, give each a temporary group node, and register FamilyPlacer as the
 * layouter for every member. A NodeLayouter runs a stage that brings the hidden group nodes back
 * and calls the core layouter on the combined group hierarchy. The temporary maps live in instance
 * fields between buildGroups and releaseDataProviders, which runs in a finally block, and the
 * hidden edges are routed afterwards by a ChannelEdgeRouterStage.
 */
package genealogy.layout;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DirectionSink;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.GraphException;
import app.core.Node;
import app.core.Segment;
import geom.Point;
import app.labellayout.AbstractLayoutStage;
import app.layout.AbstractLayouter;
import app.labellayout.EdgePath;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.LayoutSequence;
import app.labellayout.MirrorTransform;
import app.labellayout.NodeLayout;
import app.layout.grouping.GroupHierarchy;
import app.layout.grouping.LayoutKeys;
import app.layout.grouping.NodeLayouter;
import layout.hierarchic.sequencing.RoutingConfig;
import layout.hierarchic.sequencing.PortConstraintSettings;
import layout.hierarchic.sequencing.SequenceConstraintFactory;
import layout.hierarchic.sequencing.SpacingSettings;
import layout.orthogonal.ChannelEdgeRouterStage;
import app.util.Accessors;
import app.util.GraphPruner;

/**
 * A layout that arranges nodes like typical genealogical trees. Input graphs
 * for this layouter have to fulfill the following criteria:
 * <ol>
 * <li>Nodes <b>must</b> represent either families or individuals.</li>
 * <li>Edges <b>must</b> connect individual nodes with family nodes.</li>
 * <li>A family node <b>must not</b> have more than two parent nodes.</li>
 * </ol>
 * Not complying with any of these rules will result in an
 * {@link GraphException}.
 * 
 * <p>
 * The node type information has to be provided via a data provider that is
 * registered under the {@link #FAMILY_TYPE_KEY DP_KEY_FAMILY_TYPE} key. If this
 * requirement is not met a {@link java.lang.IllegalStateException} will be
 * thrown.
 * </p>
 */
public class FamilyTreeLayouter extends AbstractLayouter {
	/**
	 * The data provider key to access the node types.
	 */
	public static final String FAMILY_TYPE_KEY = "y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE";
	
	/**
	 * Node type identifier for family nodes.
	 */
	public static final String FAMILY = "FAMILY";
	/**
	 * Node type identifier for male individuals.
	 */
	public static final String MALE = "MALE";
	
	/**
	 * Node type identifier for female individuals.
	 */
	public static final String FEMALE = "FEMALE";

	/**
	 * Option for {@link #setAlignment(int) vertical node alignment}.
	 */
	public static final int ALIGNMENT_TOP = -1;

	/**
	 * Option for {@link #setAlignment(int) vertical node alignment}.
	 */
	public static final int ALIGNMENT_CENTER = 0;

	/**
	 * Option for {@link #setAlignment(int) vertical node alignment}.
	 */
	public static final int ALIGNMENT_BOTTOM = 1;
	
    // temporaries
    private DataMap edgeGroupIds, edgeBundleIds;
    /**
     * Layer-position values for the two ends of edges: buildGroups sets them for every out edge of
     * a family node, and moveConnected overwrites them for side edges; releaseDataProviders
     * removes and releases both maps.
     */
    private DataMap edgeSourceArrows, edgeTargetArrows;
    /**
     * Node maps created in splitComponents and registered under NODE_ID, PARENT_ID, IS_GROUP and
     * NODE_LAYOUTER_KEY; buildGroups also reads nodeGroupIds to decide which edges share a bundle.
     */
    private AttributeAccessor nodeLayouterMap, nodeIdMap, nodeGroupIds, nodeIsGroup;
    private AttributeAccessor nodeInsets;
	
	/**
	 * Stays null until getCoreLayouter builds the default, or until setCoreLayouter assigns one.
	 */
	private LayoutListener coreLayouter;
	
	private double nodeDistance = 30;
	private double rowDistance = 10;
	private boolean pairLayoutEnabled = true;
	private boolean routeAllEdges = false;
	/**
	 * 0 equals ALIGNMENT_CENTER.
	 */
	private int alignment = 0;
	
	/**
	 * Creates a new instance of FamilyTreeLayouter.
	 */
	public FamilyTreeLayouter() {
		// With component layout and group-node hiding turned off, doLayoutCore receives the whole
		// graph, group nodes included, and manages grouping itself. The orientation stage is cast
		// to MirrorTransform in order to set its direction.
		setComponentLayouterEnabled(false);
		setGroupNodeHidingEnabled(false);
		((MirrorTransform) getOrientationStage()).setDirection(12);
		coreLayouter = null;
	}

	/**
	 * Returns the layouter that arranges the nodes of a generation.
	 * 
	 * <p>
	 * If no layouter is assigned explicitly the default implementation is a
	 * {@link RoutingConfig}.
	 * </p>
	 */
	public LayoutListener getCoreLayouter() {
		// The default is built only on first use, and its port weight comes from the alignment
		// current at that moment: TOP gives 0, CENTER gives 0.5 and BOTTOM gives 1. After
		// setCoreLayouter(null), the next call builds a new default.
		if (coreLayouter==null) {
			final RoutingConfig config = new RoutingConfig();
			final SpacingSettings ss = config.getSpacingSettings();
			ss.setReversed(true);
			ss.setNodeSpacing(60);
			ss.setEdgeSpacing(20);
			
			final PortConstraintSettings ports = config.getPortSettings();
			// The switch needs no default branch, because setAlignment rejects any other value
			// before storing it.
			switch (alignment) {
			case ALIGNMENT_TOP:
				ports.setDefaultWeight(0);
				break;
			case ALIGNMENT_CENTER:
				ports.setDefaultWeight(0.5);
				break;
			case ALIGNMENT_BOTTOM:
				ports.setDefaultWeight(1);
				break;
			}
			
			coreLayouter = config;
		}
		
		return coreLayouter;
	}

	/**
	 * Configures a layouter for the arrangement of the nodes of a generation.
	 */
	public void setCoreLayouter(final LayoutListener coreLayouter) {
		// Passing null makes getCoreLayouter build a fresh default on its next call.
		this.coreLayouter = coreLayouter;
	}
	
	/**
	 * Sets the distance between individual nodes in a generation.
	 */
	public void setNodeDistance(final double value) {
		// FamilyPlacer uses this value as the minimum horizontal advance after a family node in a
		// row.
		this.nodeDistance = value;
	}
	
	/**
	 * Returns the distance set by {@link #setNodeDistance(double)}.
	 */
	public double getNodeDistance() {
		return nodeDistance;
	}
	
	/**
	 * Sets the distance between generations.
	 */
	public void setRowDistance(final double value) {
		// FamilyPlacer uses this value as the vertical gap between the row of individuals and the
		// family nodes placed below it.
		this.rowDistance = value;
	}
	
	/**
	 * Returns the distance set by {@link #setRowDistance(double)}.
	 */
	public double getRowDistance() {
		return rowDistance;
	}
	
	/**
	 * Specifies whether a group made of one individual and one family node
	 * is arranged with the family node placed beneath the individual.
	 * Default is <code>true</code>.
	 */
	public void setPairLayoutEnabled(final boolean value) {
		this.pairLayoutEnabled = value;
	}
	
	/**
	 * Returns the setting made by {@link #setPairLayoutEnabled(boolean)}.
	 */
	public boolean isPairLayoutEnabled() {
		return pairLayoutEnabled;
	}
	
	/**
	 * Sets whether the edges of all family nodes are left to the default
	 * routing instead of being drawn as short straight connections.
	 */
	public void setRouteAllEdges(final boolean value) {
		// When true, every family node in a row counts as wide, so FamilyPlacer stacks it below
		// the row instead of drawing straight edges.
		routeAllEdges = value;
	}

	/**
	 * Returns the value set by {@link #setRouteAllEdges(boolean)}.
	 */
	public boolean isRouteAllEdges() {
		return routeAllEdges;
	}

	/**
	 * Returns the vertical alignment of nodes within a generation. Possible
	 * values are either {@link #ALIGNMENT_TOP}, {@link #ALIGNMENT_CENTER} or
	 * {@link #ALIGNMENT_BOTTOM}.
	 */
	public int getAlignment() {
		return alignment;
	}

	/**
	 * Sets the vertical alignment of nodes within a generation. Possible values
	 * are either {@link #ALIGNMENT_TOP}, {@link #ALIGNMENT_CENTER} or
	 * {@link #ALIGNMENT_BOTTOM}. The given value will be passed to the
	 * currently configured core layouter by using the
	 * {@link layout.hierarchic.sequencing.PortConstraintSettings#setDefaultWeight(double)
	 * default port constraint}.
	 */
	public void setAlignment(int alignment) {
		// The value is mapped to a weight before any state changes, so an unknown alignment throws
		// and leaves both the field and the core layouter untouched.
		final double weight;	
		switch (alignment) {		
		case ALIGNMENT_TOP:
			weight = 0;
			break;
		case ALIGNMENT_CENTER:
			weight = 0.5;
			break;
		case ALIGNMENT_BOTTOM:
			weight = 1;
			break;
		default:
			throw new IllegalArgumentException("Unknown alignment.");
		}

		// Only a RoutingConfig receives the new weight. Any other core layouter keeps its own
		// settings, and a still-missing default reads the stored alignment when getCoreLayouter
		// builds it.
		if (coreLayouter!=null && coreLayouter instanceof RoutingConfig) {
			((RoutingConfig) coreLayouter).getPortSettings().setDefaultWeight(weight);
		}
		
		this.alignment = alignment;
	}

	/**
	 * Checks if a given LayoutGraph is a valid family type input structure for
	 * the FamilyTreeLayouter class.
	 * 
	 * @param graph The graph to examine.
	 * @return True if input structure is valid, else false.
	 */
	@SuppressWarnings("unchecked")
	public boolean isValidFamilyGraph(final LayoutGraph graph) {
		final DataMap2 familyType = graph.getDataProvider(FAMILY_TYPE_KEY);
		// A missing type provider answers false here, while doLayoutCore throws for it.
		if(familyType == null) return false;
		// Checks every node against the edge rules, and only the edges entering each node are
		// examined. Example: a family node with three predecessors, or an individual with an
		// individual predecessor, yields false.
		for(Segment nc = graph.nodes(); nc.hasNext(); nc.next()) {
			final Node node = nc.getHead();
			final Segment ec = node.predecessors();
			if(FAMILY.equals(familyType.get(node))) {
				// The count is checked before the walk, so a third predecessor is rejected even
				// when all predecessors are individuals.
				if(ec.size() > 2) return false;
				for(; ec.hasNext(); ec.next()) {
					if(FAMILY.equals(familyType.get(ec.getHead()))) return false;
				}
			} else {
				// Non-family nodes, including nodes whose type is null, may only have family
				// predecessors.
				for(; ec.hasNext(); ec.next()) {
					if(!FAMILY.equals(familyType.get(ec.getHead()))) return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Arranges the generations of the graph and restores any grouping
	 * information afterwards.
	 */
	protected void doLayoutCore(final LayoutGraph graph) {
		{ // check whether the correct data provider was attached
			// The provider must exist before any temporary state is created, so this failure
			// leaves the graph unchanged.
			final DataMap2 mapper = graph.getDataProvider(FAMILY_TYPE_KEY);
			if (mapper==null) {
				throw new IllegalStateException("DataMap2 " + FAMILY_TYPE_KEY + " is not registered to the graph.");
			}
		}
		
		// groupHider hides the original group nodes and the temporary intermediate groups, while
		// egm hides the edges that are routed in a later pass. The three original providers are
		// kept so the finally block can put them back.
		final GraphPruner groupHider = new GraphPruner(graph);
		final DataMap2 originalGroupDP = graph.getDataProvider(LayoutKeys.IS_GROUP);
		final DataMap2 groupIds = graph.getDataProvider(LayoutKeys.PARENT_ID);
		final DataMap2 labels = graph.getDataProvider(LayoutKeys.NODE_ID);
		final GraphPruner egm = new GraphPruner(graph);
		DataMap egis=null;
		// These maps describe the hierarchy the core layouter sees: the original groups combined
		// with the temporary family groups. realNodes maps a node ID to its original group node,
		// so a parent ID can be resolved to the node that carries it.
		final AttributeAccessor intermediateGroupMap = Accessors.createNodeMap();
		final AttributeAccessor intermediateParentIDMap = Accessors.createNodeMap();
		final AttributeAccessor intermediateNodeIDMap = Accessors.createNodeMap();
		final DataMap realNodes = Accessors.createDirectionSink();
		app.core.EdgePath FiL = null;
		if (originalGroupDP!=null) {
			egis=graph.createEdgeMap();
			boolean noGroups = true;
			for(EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
				final Edge j = ec.current();
				// An edge is marked and hidden when exactly one of its ends is flagged as a group
				// node. The mark in egis later selects the edges that ChannelEdgeRouterStage
				// routes.
				if(originalGroupDP.getBool(j.getSource()) != originalGroupDP.getBool(j.getTarget())) {
					// edges between different groups are routed separately afterwards
					egis.putBool(j, true);
					egm.deleteEdge(j);
					noGroups = false;
				} else egis.putBool(j, false);
			}
			// When no edge was marked, the map is released at once and the routing pass at the end
			// is skipped.
			if(noGroups) {
				graph.releaseEdgeMap(egis);
				egis = null;
			}
			// Each original group node is recorded under its ID, hidden together with its edges,
			// and given its original parent and ID in the intermediate maps, so it can rejoin the
			// hierarchy during the placer stage.
			for(Segment nc = graph.nodes(); nc.hasNext(); nc.next()) {
				final Node node = nc.getHead();
				if(originalGroupDP.getBool(node)) {
					realNodes.put(labels.get(node), node);
					groupHider.removeNodeWithEdges(node);
					intermediateGroupMap.putBool(node, true);
					intermediateParentIDMap.put(node, groupIds.get(node));
					intermediateNodeIDMap.put(node, labels.get(node));
				}
			}			
			// The original providers come off the graph because buildGroups registers its
			// temporary ones under the same keys.
			if (originalGroupDP!=null) {
				graph.removeDataProvider(LayoutKeys.IS_GROUP);
			}
			if (groupIds!=null) {
				graph.removeDataProvider(LayoutKeys.PARENT_ID);
			}
			if (labels!=null) {
				graph.removeDataProvider(LayoutKeys.NODE_ID);
			}
		}
		try {
		// After this call the graph carries the temporary family group nodes and their providers,
		// and the loop below reads the new hierarchy.
		buildGroups(graph, new FamilyPlacer());
		if(originalGroupDP!=null){
			// For each temporary group node, collects into childGroups one member for each
			// distinct original parent ID. This is needed to decide where the temporary group sits
			// among the original groups.
			final GroupHierarchy hierarchy = new GroupHierarchy(graph);
			for(Segment nc = graph.nodes(); nc.hasNext(); nc.next()) {
				final Node node = nc.getHead();
				if(hierarchy.isGroup(node)) {
					final ArrayList childGroups = new ArrayList();
					intermediateGroupMap.putBool(node, false);
					for(Iterator nc2 = hierarchy.getChildren(node).iterator(); nc2.hasNext();){
						final Node nodein = (Node)nc2.next();
						Object x = groupIds.get(nodein);
						if (x !=null){
							int k = 0;
							// Parent IDs are matched with != on the object references, not with
							// equals.
							while((k < childGroups.size()) && ((x != groupIds.get(childGroups.get(k))))){
								k++;
							}
							if (k == childGroups.size()){
								childGroups.add(nodein);
							}							
						}
					}
					// When no member has an original parent, the temporary group takes the parent
					// ID and node ID of its last member.
					if(childGroups.size() == 0){
						Node nodein = (Node)hierarchy.getChildren(node).last();
						intermediateParentIDMap.put(node, groupIds.get(nodein));
						intermediateNodeIDMap.put(node, labels.get(nodein));
					}
					else{
						intermediateParentIDMap.put(node, groupIds.get(childGroups.get(0)));
						intermediateNodeIDMap.put(node, labels.get(childGroups.get(0)));
						// When the members come from several original groups, an entry is dropped
						// if its group is the parent group of another entry's group, so entries in
						// enclosing groups give way to the more deeply nested ones.
						if(childGroups.size() > 1){
							for(int x = 0; x < childGroups.size(); x++){
								int y = 0;
								Node nodein = (Node)realNodes.get(groupIds.get(childGroups.get(x)));
								while (y < childGroups.size()){
									if (labels.get((Node)realNodes.get(groupIds.get(childGroups.get(y)))).equals(groupIds.get(nodein))){
										childGroups.remove(y);										
									}
									y++;
								}
							}
							intermediateParentIDMap.put(node, groupIds.get(childGroups.get(0)));
							intermediateNodeIDMap.put(node, labels.get(childGroups.get(0)));
							// Members still spread over more than one original group get a new
							// intermediate group node, with ID "ngi" plus its index, under which
							// those groups are joined. FiL keeps these nodes so the finally block
							// can remove them.
							if(childGroups.size() != 1){													
								if (FiL == null){
									FiL = new app.core.EdgePath();
								}
								Node newNode = graph.createNode();
								StringBuffer temp = new StringBuffer("ngi");
								temp.append(newNode.getIndex());
								String NgId = temp.toString();
								FiL.add(newNode);
								intermediateGroupMap.putBool(newNode,true);
								intermediateNodeIDMap.put(newNode, NgId);

								// find the common ancestor group of the remaining child groups
								for(int y = 1; y < childGroups.size();y++){
									// Walks up from entry 0 and from entry y through realNodes
									// until both reach the same parent group. The entries are then
									// replaced by the branches just below that common group, so
									// that all entries end up as siblings.
									Node topparent = (Node)childGroups.get(0);
									boolean found = false;
									while (topparent != null){
										Node top = (Node)realNodes.get(groupIds.get(topparent));
										Node back = (Node)childGroups.get(y);
										while (back!=null){
											Node bottomparent = (Node)realNodes.get(groupIds.get(back));
											if (bottomparent != top){
												back = bottomparent;
											}
											else{
												if (childGroups.get(0) != topparent){
													for (int z = 0; z < y; z++){
														childGroups.set(z,topparent);
													}
												}
												childGroups.set(y,back);
												found = true;
												break;
											}
										}
										if (found){
											break;
										}
										else{
											for (int z = 0; z < y; z++){
												childGroups.set(z,topparent);
											}
										}
										topparent = (Node)realNodes.get(groupIds.get(topparent));
									}	
								}

								// Every remaining branch is placed under the intermediate group,
								// and the intermediate group takes the former parent of the first
								// branch. It is then hidden like the original group nodes.
								for(int y = 0; y < childGroups.size(); y++){
									intermediateParentIDMap.put(childGroups.get(y), NgId);
								}
								intermediateParentIDMap.put(newNode, groupIds.get(childGroups.get(0)));
								groupHider.removeNodeWithEdges(newNode);
							
							}
						}	
					}
				}
				else{
					// Nodes that are not temporary groups keep their original parent and ID.
					intermediateGroupMap.putBool(node, false);
					intermediateParentIDMap.put(node, groupIds.get(node));
					intermediateNodeIDMap.put(node, labels.get(node));
				}
			}	
			hierarchy.dispose();
		}
		// Wraps the core layouter. During doLayout the hidden group nodes are brought back and the
		// combined hierarchy maps are installed. After the core layout the same nodes are hidden
		// again and the keys are cleared.
		final AbstractLayoutStage placer = new AbstractLayoutStage(getCoreLayouter()) {
			public boolean canLayout(LayoutGraph graph) {
				return true;
			}
			
			public void doLayout(LayoutGraph graph) {
				// Collects the hidden nodes before flushAll restores them, so exactly those nodes
				// can be hidden again after the core layout.
				final app.core.EdgePath restoreNodes = new app.core.EdgePath(groupHider.removeNodesFromCursor());
				groupHider.flushAll();
				if (originalGroupDP != null){
					graph.setDataProvider(LayoutKeys.IS_GROUP,intermediateGroupMap);
					graph.setDataProvider(LayoutKeys.PARENT_ID,intermediateParentIDMap);
					graph.setDataProvider(LayoutKeys.NODE_ID,intermediateNodeIDMap);
				}
				doLayoutCore(graph);
				groupHider.removeNodes(restoreNodes);
				// These keys are removed here only on a normal return; if the core layout throws,
				// the outer finally block removes them.
				graph.removeDataProvider(LayoutKeys.IS_GROUP);
				graph.removeDataProvider(LayoutKeys.PARENT_ID);
				graph.removeDataProvider(LayoutKeys.NODE_ID);
			}
		};
		
		// The sequence holds the single placer stage, and NodeLayouter runs it on the graph. The
		// per-node FamilyPlacer reaches the layout through the NODE_LAYOUTER_KEY provider that
		// splitComponents registered.
		final LayoutSequence chain = new LayoutSequence();
		chain.add(placer);
		
		final NodeLayouter layouter = new NodeLayouter(chain);
			layouter.layout(graph);
		} catch (RuntimeException ex) {
			// The edge map is released and the exception rethrown, so the routing pass below never
			// runs after a failed layout.
			if (egis!=null) {
				graph.releaseEdgeMap(egis);
			}
			throw ex;
		} finally {
			// Cleanup follows a fixed order: hidden nodes are restored before the temporary maps
			// and group nodes are released, the temporary keys are cleared before the original
			// providers are reinstated under the same keys, and the hidden edges come back last.
			groupHider.flushAll();
			releaseDataProviders(graph);
		graph.removeDataProvider(LayoutKeys.IS_GROUP);
		graph.removeDataProvider(LayoutKeys.PARENT_ID);
		graph.removeDataProvider(LayoutKeys.NODE_ID);
		// Removes the intermediate "ngi" group nodes created above, which exist only for the
		// duration of the core layout.
		if(FiL != null){
			for(int i = 0; i < FiL.size(); i++){
				graph.removeNode((Node)FiL.get(i));
			}
			FiL = null;
		}
		if (originalGroupDP!=null) {
			graph.setDataProvider(LayoutKeys.IS_GROUP,originalGroupDP);
		}
		if (groupIds!=null) {
			graph.setDataProvider(LayoutKeys.PARENT_ID,groupIds);
		}
		if (labels!=null) {
			graph.setDataProvider(LayoutKeys.NODE_ID,labels);
		}
		egm.flushAll();
		}
		
		// route the edges between different groups
		if (egis!=null) {
			// The marked edges are routed only after egm.flushAll has put them back and the final
			// node positions are known.
			graph.setDataProvider(ChannelEdgeRouterStage.AFFECTED_EDGES_KEY
					, egis);
			final ChannelEdgeRouterStage edgeLayouter = new ChannelEdgeRouterStage();
			edgeLayouter.setEdgeKey(ChannelEdgeRouterStage.AFFECTED_EDGES_KEY);
			try {
				edgeLayouter.layout(graph);
			} finally {
				graph.removeDataProvider(ChannelEdgeRouterStage.
						AFFECTED_EDGES_KEY);
					graph.releaseEdgeMap(egis);
			}
		}
	}
	
	/**
	 * Splits the graph into locally connected components and sets up all
	 * data providers required by this layouter.
	 */
	@SuppressWarnings("unchecked")
	private void buildGroups(final LayoutGraph graph, final LayoutListener placer) {
		final DataMap2 familyType = graph.getDataProvider(FAMILY_TYPE_KEY);
		// These four edge maps are released in releaseDataProviders, which doLayoutCore calls in
		// its finally block.
		edgeGroupIds = graph.createEdgeMap();
		edgeBundleIds = graph.createEdgeMap();
		edgeSourceArrows = graph.createEdgeMap();
		edgeTargetArrows = graph.createEdgeMap();
		
		// A constraint factory is created only when the core layouter is a RoutingConfig and a
		// placement other than PLACEMENT_DEFAULT is set. Otherwise no spouse order is constrained.
		if (coreLayouter instanceof RoutingConfig && placement!=PLACEMENT_DEFAULT) {
			spouseEdgeLayouter = ((RoutingConfig) coreLayouter).createConstraintFactory(graph);
		}
		
		// Must run before the loop below, because the loop reads nodeGroupIds, which
		// splitComponents fills.
		splitComponents(graph, placer);
		
		for(Segment nc = graph.nodes(); nc.hasNext(); nc.next()) {
			final Node node = nc.getHead();
			if(FAMILY.equals(graph.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
				Node mother = null;
				final EdgeCursor parents = node.getOutEdges();
				for(; parents.valid(); parents.next()) {
					final Node father = parents.current().getTarget();
					// The first out-edge target is kept in mother, and each later target is
					// constrained relative to it; the first target itself is never constrained.
					if(mother == null) mother = father;
					
					// The source port sits at +height/2 of the family node and the target port at
					// -height/2 of the target node, both horizontally centered.
					graph.setSourcePortOffset(parents.current(), new Point(0,graph.getNodeLayout(parents.current().getSource()).getHeight()/2));
					graph.setTargetPortOffset(parents.current(), new Point(0, -graph.getNodeLayout(parents.current().getTarget()).getHeight()/2));
					edgeSourceArrows.put(parents.current(), LayerPosition.create((byte) 2, true));
					edgeTargetArrows.put(parents.current(), LayerPosition.create((byte) 1, true));
					
					if ((spouseEdgeLayouter!=null) && (mother!=father)) {
						// constrainAfter is used exactly when one of these holds: an ALTERNATE
						// placement is set, or the later target is MALE. Example:
						// PLACEMENT_FIRST_MALE with a MALE target gives constrainAfter;
						// PLACEMENT_ALTERNATE with a MALE target gives constrainBefore.
						final boolean reversed = placement==PLACEMENT_ALTERNATE_REVERSED || placement==PLACEMENT_ALTERNATE;
						
						if(reversed^"MALE".equals(familyType.get(father))) {
							spouseEdgeLayouter.constrainAfter(mother, father);
						} else {
							spouseEdgeLayouter.constrainBefore(mother, father);
						}
					}
				}

				// Every out edge of the family shares the group ID "CG" plus the family's index.
				// Only the first edge toward each target group gets the bundle ID. Example: edges
				// to A and B in the same group and to an ungrouped C bundle A and C but not B.
				final ArrayList interGroupEdges = new ArrayList();
				final String groupId = new StringBuffer("CG").append(node.getIndex()).toString();
				for(EdgeCursor ec = node.getOutEdges(); ec.valid(); ec.next()) {
					final Edge edge = ec.current();
					edgeGroupIds.put(edge, groupId);
					
					final Object targetGroupId = nodeGroupIds.get(edge.getTarget());
					if(targetGroupId != null && interGroupEdges.indexOf(targetGroupId) != -1) continue;
					
					edgeBundleIds.put(edge, groupId);
					if(targetGroupId != null) interGroupEdges.add(targetGroupId);
				}
			}		
		}
		
		// These keys stay registered until releaseDataProviders removes them.
		graph.setDataProvider(app.layout.LayoutKeys.GROUP_ID_KEY,edgeGroupIds);
		graph.setDataProvider(app.layout.LayoutKeys.BUNDLE_ID_KEY,edgeBundleIds);
		graph.setDataProvider(app.layout.LayoutKeys.SOURCE_ARROW_KEY,edgeSourceArrows);
		graph.setDataProvider(app.layout.LayoutKeys.TARGET_ARROW_KEY,edgeTargetArrows);
	}
	
	/**
	 * State shared by splitComponents and its helpers: visited is indexed by node index,
	 * familyGroups holds the node paths of the groups kept, and groupNodes holds the temporary
	 * group nodes that releaseDataProviders removes.
	 */
	private boolean visited[];
	private ArrayList familyGroups;
	private app.core.EdgePath groupNodes;
	
	@SuppressWarnings("unchecked")
	private void splitComponents(final LayoutGraph graph, final LayoutListener placer) {
		// visited is sized before any group node is created, so it covers only the nodes of the
		// input graph.
		visited = new boolean[graph.nodeCount()];
		familyGroups = new ArrayList();
		final ArrayList groupIds = new ArrayList();
		groupNodes = new app.core.EdgePath();
		
		nodeIdMap = graph.createNodeMap();
		nodeGroupIds = graph.createNodeMap();
		nodeIsGroup = graph.createNodeMap();
		nodeLayouterMap = graph.createNodeMap();
		nodeInsets = graph.createNodeMap();
		
		// Nodes already reached from an earlier start node give an empty path, and that empty path
		// produces no group.
		for(Segment nc = graph.nodes(); nc.hasNext(); nc.next()) {
			final app.core.EdgePath group = new app.core.EdgePath();

			final Node node = nc.getHead();
			nodeIdMap.put(node, new StringBuffer("n").append(node.getIndex()).toString());

			// The walk goes from a family node to its predecessors and from an individual to its
			// successors. Nodes reachable only in the other direction are collected when the outer
			// loop reaches them.
			if(FAMILY.equals(graph.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
				collectFamilyGroup(node, group);
			} else {
				collectIndividualGroup(node, group);
			}
			
			// moveConnected may split the collected component into several paths, which it adds to
			// lst.
			final ArrayList lst = new ArrayList();
			lst.add(group);
			moveConnected(group, lst);
			for(int i=0; i < lst.size(); i++) {
				final app.core.EdgePath g = (app.core.EdgePath) lst.get(i);
				// Single nodes get no group. Each larger group gets an ID built from its node
				// indices; for example, nodes 3 and 7 give "GN3/7/".
				if(g.size() > 1) {
					final StringBuffer buf = new StringBuffer("GN");
					for(int j=0; j < g.size(); j++) {
						buf.append(String.valueOf(((Node) g.get(j)).getIndex()));
						buf.append('/');
					}
					groupIds.add(buf.toString());
					familyGroups.add(g);
				}
			}
		}
		
		for(int i=0; i < familyGroups.size(); i++) {
			// A single Insets object is shared by the group node and all its members, so
			// FamilyPlacer changing one member's insets changes the insets of the whole group.
			final Insets dummyInsets = new Insets(0,0,0,0);
			final Node groupNode = graph.createNode();
			final app.core.EdgePath group = (app.core.EdgePath) familyGroups.get(i);
			groupNodes.add(groupNode);

			for(int j=0; j < group.size(); j++) {
				final Node node = (Node) group.get(j);
				
				nodeGroupIds.put(node, groupIds.get(i));
				nodeLayouterMap.put(node, placer);
				nodeInsets.put(node, dummyInsets);
			}	
			
			nodeInsets.put(groupNode, dummyInsets);
			nodeIsGroup.putBool(groupNode, true);
			nodeIdMap.put(groupNode, groupIds.get(i));
		}
		
		graph.setDataProvider(LayoutKeys.NODE_ID,nodeIdMap);
		graph.setDataProvider(LayoutKeys.PARENT_ID, nodeGroupIds);
		graph.setDataProvider(LayoutKeys.IS_GROUP, nodeIsGroup);
		graph.setDataProvider(LayoutKeys.INSETS, nodeInsets);
		graph.setDataProvider(LayoutSequence.NODE_LAYOUTER_KEY,nodeLayouterMap);
	}
	
	@SuppressWarnings("unchecked")
	private void collectFamilyGroup(final Node node, final app.core.EdgePath group) {
		// sanity checks
		if (!FAMILY.equals(node.getGraph().getDataProvider(FAMILY_TYPE_KEY).get(node))) {
			// Reached from an individual's successors, so a non-family successor means two
			// individuals are directly linked. The check comes before the visited test and
			// therefore also fires on nodes already seen.
			throw new GraphException("Direct link between two individuals");
		}
		
		if(visited[node.getIndex()]) return;
		
		group.add(node);
		visited[node.getIndex()] = true;
		int familyMembers=0;
		// Each predecessor is collected before it is counted, so a third predecessor is already in
		// the group when the exception is thrown.
		for(Segment ec = node.predecessors(); ec.hasNext(); ec.next()) {
			collectIndividualGroup(ec.getHead(), group);
			
			// sanity checks
			if (++familyMembers>2) {
				throw new GraphException("Family node has more than two parent nodes");
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void collectIndividualGroup(final Node node, final app.core.EdgePath group) {
		// sanity checks
		if (FAMILY.equals(node.getGraph().getDataProvider(FAMILY_TYPE_KEY).get(node))) {
			throw new GraphException("Direct link between two family nodes");
		}
		
		// Mutually recursive with collectFamilyGroup, so the recursion depth grows with the size
		// of the component.
		if(visited[node.getIndex()]) return;
		
		group.add(node);
		visited[node.getIndex()] = true;
		for(Segment ec = node.successors(); ec.hasNext(); ec.next()) {
			collectFamilyGroup(ec.getHead(), group);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void moveConnected(final app.core.EdgePath group, final ArrayList groups) {
		// Looks for the first family node whose successor is also in the group. i then indexes
		// that family node (lineNode) and j indexes the successor (junctionNode). j stays -1 when
		// no such pair exists.
		int i=-1;
		int j=-1;
		
		for(i=0; i < group.size(); i++) {
			final Node node = (Node) group.get(i);
			if(FAMILY.equals(node.getGraph().getDataProvider(FAMILY_TYPE_KEY).get(node))) {
				for(Segment ec = node.successors(); ec.hasNext(); ec.next()) {
					j = group.indexOf(ec.getHead());
					if(j > -1) break;
				}
				if(j > -1) break;
			}
		}
		
		// no family node links to another member of the group
		if(j==-1) return;
		
		// The junction node and its successors move to cut. A successor's other predecessors move
		// with it when hasPathAvoiding finds them tied to the junction side; otherwise that
		// successor is recorded as parentOfJN.
		final app.core.EdgePath cut = new app.core.EdgePath();
		final Node lineNode = (Node) group.get(i);
		final Node junctionNode = (Node) group.get(j);
		Node parentOfJN = null;
				
		group.remove(junctionNode);
		cut.add(junctionNode);

		// move all descendants to 'cut' path
		for(Segment ec = junctionNode.successors(); ec.hasNext(); ec.next()) {
			final Node descendant = ec.getHead();
			
			// remove and add to 'cut' path
			group.remove(descendant);
			cut.add(descendant);
			
			for(Segment fc = descendant.predecessors(); fc.hasNext(); fc.next()) {
				final Node ancestor = fc.getHead();
				if(ancestor != junctionNode) {
					if(hasPathAvoiding(descendant, ancestor, lineNode, junctionNode)) {
						// move connected nodes to 'cut' path
						moveConnectedNodes(descendant, group, cut);
					} else {
						// found parent
						parentOfJN = descendant;
					}
				}
			}
		}
		
		// set side arrows
		for(EdgeCursor ec = parentOfJN.getIncomingEdges(); ec.valid(); ec.next()) {
			// The other incoming edges of parentOfJN get zero port offsets and the 0 layer
			// position at both ends.
			if(ec.current().getSource() != junctionNode) {
				LayoutGraph graph = (LayoutGraph) junctionNode.getGraph();
				graph.setSourcePortOffset(ec.current(), new Point(0,0));
				graph.setTargetPortOffset(ec.current(), new Point(0,0));
				
				edgeSourceArrows.put(ec.current(), LayerPosition.create((byte) 0, true));
				edgeTargetArrows.put(ec.current(), LayerPosition.create((byte) 0, true));
			}
		}
		
		// split both parts further
		moveConnected(group, groups);
		// Both parts are split again recursively. cut is added after its own sub-parts, while the
		// reduced group is already in the list the caller passed.
		moveConnected(cut, groups);
		groups.add(cut);
	}

	/**
	 * Walks alternately from node's successors to their other predecessors, skipping the step back
	 * to n. It returns false as soon as the walk reaches lineNode and true as soon as it reaches
	 * junctionNode. It also returns true when the walk runs out of neighbours.
	 */
	private boolean hasPathAvoiding(Node n, Node node, Node lineNode, Node junctionNode) {
		for(Segment ec = node.successors(); ec.hasNext(); ec.next()) {
			final Node neighbour = ec.getHead();
			if(neighbour == n) continue;
			
			if(neighbour == lineNode) {
				return false;
			}
			
			for(Segment ec2 = neighbour.predecessors(); ec2.hasNext(); ec2.next()) {
				final Node neighbour2 = ec2.getHead();
				if(neighbour2 == node) continue;
			
				if(neighbour2 == junctionNode) {
					return true;
				}
				
				if(!hasPathAvoiding(neighbour, neighbour2, lineNode, junctionNode)) {
					return false;
				}
			}
		}
		
		return true;
	}

	@SuppressWarnings("unchecked")
	private void moveConnectedNodes(Node node, final app.core.EdgePath group, final app.core.EdgePath cut) {
		// Moves node's predecessors that are still in group to cut, together with their successors
		// that are still in group, and recurses from each moved successor. Nodes not in group are
		// skipped, which ends the recursion.
		for(Segment ec = node.predecessors(); ec.hasNext(); ec.next()) {
			final Node neighbour = ec.getHead();
			if(group.indexOf(neighbour) < 0) continue;
			
			group.remove(neighbour);
			cut.add(neighbour);
			
			for(Segment ec2 = neighbour.successors(); ec2.hasNext(); ec2.next()) {
				final Node neighbour2 = ec2.getHead();
				if(group.indexOf(neighbour2)>-1) {
					group.remove(neighbour2);
					cut.add(neighbour2);
					moveConnectedNodes(neighbour2, group, cut);
				}
			}
		}
	}

	/**
	 * Each provider is removed before its map is released, and each field is then set to null, so
	 * maps that were never created are skipped when an earlier step failed.
	 */
	private void releaseDataProviders(final LayoutGraph graph) {
		if(edgeGroupIds != null) {
			graph.removeDataProvider(app.layout.LayoutKeys.GROUP_ID_KEY);
			graph.releaseEdgeMap(edgeGroupIds);
			edgeGroupIds = null;
		}
		if(edgeBundleIds != null) {
			graph.removeDataProvider(app.layout.LayoutKeys.BUNDLE_ID_KEY);
			graph.releaseEdgeMap(edgeBundleIds);
			edgeBundleIds = null;
		}
		if(edgeSourceArrows != null) {
			graph.removeDataProvider(app.layout.LayoutKeys.SOURCE_ARROW_KEY);
			graph.releaseEdgeMap(edgeSourceArrows);
			edgeSourceArrows = null;
		}
		if(edgeTargetArrows != null) {
			graph.removeDataProvider(app.layout.LayoutKeys.TARGET_ARROW_KEY);
			graph.releaseEdgeMap(edgeTargetArrows);
			edgeTargetArrows = null;
		}
		if(nodeInsets != null) {
			graph.removeDataProvider(LayoutKeys.INSETS);
			graph.releaseNodeMap(nodeInsets);
			nodeInsets = null;
		}
		if(nodeLayouterMap != null) {
			graph.removeDataProvider(LayoutSequence.NODE_LAYOUTER_KEY);
			graph.releaseNodeMap(nodeLayouterMap);
			nodeLayouterMap = null;
		}		
		if(nodeIdMap != null) {
			graph.removeDataProvider(LayoutKeys.NODE_ID);
			graph.releaseNodeMap(nodeIdMap);
			nodeIdMap = null;
		}
		if(nodeGroupIds != null) {
			graph.removeDataProvider(LayoutKeys.PARENT_ID);
			graph.releaseNodeMap(nodeGroupIds);
			nodeGroupIds = null;
		}
		if(nodeIsGroup != null) {
			graph.removeDataProvider(LayoutKeys.IS_GROUP);
			graph.releaseNodeMap(nodeIsGroup);
			nodeIsGroup = null;
		}
		if(familyGroups != null) {
			for (int i = 0; i < groupNodes.size(); i++) {
				graph.removeNode((Node) groupNodes.get(i));
			}
		}
		// The constraint factory exists only for the layout in which buildGroups created it.
		if(spouseEdgeLayouter!=null) {
			spouseEdgeLayouter.dispose();
			spouseEdgeLayouter = null;
		}
	}
	
	/**
	 * Generation tree placer for both family and individual nodes.
	 */
	private class FamilyPlacer implements LayoutListener {
		
		/**
		 * Called once per family group. The graph passed in holds only that group's nodes.
		 */
		public boolean canLayout(LayoutGraph graph) {
			return true;
		}

		/**
		 * Places an entire generation in top to bottom direction
		 * (inverted for layouting).
		 */
		@SuppressWarnings("unchecked")
		public void doLayout(LayoutGraph graph) {
			// only one node to place
			if(graph.nodeCount() == 1) return;
			
			// single individual with a single family node
			if(graph.nodeCount() == 2 && pairLayoutEnabled) {
				// Pair case: the individual is centered on x = 0 at y = 0, and the family node is
				// centered below it, rowDistance under the individual's bottom. When both nodes
				// have the same type, one reference stays null and the default case runs instead.
				Node parent1 = null;
				Node parent2 = null;

				for(Segment nc = graph.nodes(); nc.hasNext(); nc.next()) {
					final Node node = nc.getHead();
					if(!FAMILY.equals(graph.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
						parent1 = node;
					} else {
						parent2 = node;
					}
				}				
				
				if(parent1 != null && parent2 != null) {
					final NodeLayout nl1 = graph.getNodeLayout(parent1);
					final NodeLayout nl2 = graph.getNodeLayout(parent2);

					nl1.setLocation(-nl1.getWidth()/2, 0);
					nl2.setLocation(-nl2.getWidth()/2, nl1.getHeight() + rowDistance);
					
					// Incoming edges of the family node are cleared and given two points at (0,0).
					// The individual's bottom inset, which is shared with its group, is then set
					// to minus (rowDistance + family height). Example: 10 and 20 give -30.
					for(EdgeCursor ec = parent2.getIncomingEdges(); ec.valid(); ec.next()) {
						final EdgePath path = graph.getEdgePath(ec.current());
						path.clearPoints();
						
						path.appendPoint(new Point(0,0));
						path.insertPoint(new Point(0, 0));
					}
					
					((Insets) nodeInsets.get(parent1)).bottom = (int) (-rowDistance - graph.getNodeLayout(parent2).getHeight());
					
					return;
				}
			}

			// default case
			final app.core.EdgePath individuals = new app.core.EdgePath();
			// Separates the nodes by type; the default case then fills row in left-to-right order.
			final app.core.EdgePath families = new app.core.EdgePath();
			final app.core.EdgePath row = new app.core.EdgePath();
			
			for(Segment nc = graph.nodes(); nc.hasNext(); nc.next()) {
				final Node node = nc.getHead();
				if(!FAMILY.equals(graph.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
					individuals.add(node);
				} else {
					families.add(node);
				}
			}
			
			final Node rootNode;
			{
				// Picks the individual with the most out edges. The comparison is strict, so the
				// first individual with the highest count wins.
				int max = 0;
				Node curr = null;
				for(int i = 0; i < individuals.size(); i++) {
					Node n = (Node) individuals.get(i);
					if(n.getOutEdges().size() > max) {
						max = n.getOutEdges().size();
						curr = n;
					}
				}
				rootNode = curr;
			}
			
			individuals.remove(rootNode);
			row.add(rootNode);
			// Starting from the root, distributeChildren moves individuals and families from their
			// lists into row.
			distributeChildren(individuals, families, row, rootNode);
		
			// extract family and individual nodes back to separated paths
			final app.core.EdgePath families2 = new app.core.EdgePath();
			final app.core.EdgePath individuals2 = new app.core.EdgePath();
			final ArrayList familyRowIdx = new ArrayList();
			
			// first pass && placement of families & computation of individual width/height
			int nextX = 0;
			// First pass: nodes are laid out left to right, each with its vertical center at y =
			// 0. Example with nodeDistance 30 and a family 10 wide: the family sits max(10, 2.5) =
			// 10 past nextX, and nextX advances by max(15, 30) = 30. Advances are truncated to
			// int.
			double maxHeight = 0;
			double minHeight = Double.MAX_VALUE;
			
			for(int i = 0; i < row.size(); i++) {
				final Node node = (Node) row.get(i);
				final NodeLayout nl = graph.getNodeLayout(node);

				if(FAMILY.equals(graph.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
					families2.add(node);
					familyRowIdx.add(new Integer(i));
					nl.setLocation(nextX + Math.max((nodeDistance-nl.getWidth())/2,  nl.getWidth()/4), -nl.getHeight()/2);
					nextX = (int)(nextX + Math.max(nl.getWidth()*1.5,  nodeDistance));
				} else {
					individuals2.add(node);
					minHeight = Math.min(nl.getHeight(),minHeight);
					maxHeight = Math.max(nl.getHeight(),maxHeight);
					nl.setLocation(nextX, -nl.getHeight()/2);
					nextX = (int)(nextX + nl.getWidth());
				}
			}
			
			// BOTTOM puts each individual's bottom at minHeight/2, while TOP puts every top at
			// -minHeight/2. Example: minHeight 40 and height 60 give y = -40 for BOTTOM and y =
			// -20 for TOP.
			if(alignment!=ALIGNMENT_CENTER) {
				for(int i = 0; i < individuals2.size(); i++) {
					final NodeLayout nl = graph.getNodeLayout((Node) individuals2.get(i));
					if(alignment==ALIGNMENT_BOTTOM) {
						nl.setLocation(nl.getX(), -(nl.getHeight()-minHeight/2));
					} else {
						nl.setLocation(nl.getX(), -minHeight/2);
					}
				}
			}
			
			// second pass && arranging edges of the family nodes
			final int usedSpace[] = new int[row.size()];
			// lastSpouse starts at -2 so that the adjacency test fails for the first family, which
			// also keeps usedSpace from being indexed at a negative value.
			int lastSpouse = -2;
			
			for(int i = 0; i < families2.size(); i++) {
				final Node node = (Node) families2.get(i);
				boolean wide = false;
				// A family is wide when routeAllEdges is set, when the family directly to its left
				// in the row was drawn straight, or when one of its predecessors is more than two
				// row slots away.
				final int row_idx = ((Integer) familyRowIdx.get(i)).intValue();
				
				// use default routing for all families or for families with distant parents
				if(routeAllEdges || lastSpouse == row_idx - 1 && usedSpace[lastSpouse] == 0) {
					wide = true;
				} else {
					for(Segment ec = node.predecessors(); ec.hasNext(); ec.next()) {
						if(Math.abs(row.indexOf(ec.getHead()) - row_idx) > 2)  {
							wide = true;
							break;
						}
					}
				}
				
				// A wide family reserves one level at its slot and stays in families2 for the
				// vertical placement below.
				if(wide) {
					// block space for default routing
					usedSpace[row_idx] = 1;
				} else {
					// make pseudo-straight edges
					final Point p = new Point(0,0);
					for(EdgeCursor ec = node.getIncomingEdges(); ec.valid(); ec.next()) {
						final Edge e = ec.current();
						final EdgePath path = graph.getEdgePath(e);
						path.clearPoints();
						
						// Straight edges: with CENTER alignment the path gets two (0,0) points.
						// With the other alignments, the bend goes to the horizontal center of the
						// source at y = 0.
						if(alignment==ALIGNMENT_CENTER) {
							path.appendPoint(p);
						} else {
							final NodeLayout otherNL = graph.getNodeLayout(e.getSource());
							graph.setBendPosition(e, new Point(otherNL.getX() + otherNL.getWidth()/2, 0));
						}
						
						path.insertPoint(p);
					}

					// remove from list
					families2.remove(i);
					// Straight families leave both lists and keep their row position; i-- makes
					// sure the element that shifted into slot i is not skipped.
					familyRowIdx.remove(i);
					i--;
					
				}
				
				lastSpouse = row_idx;
			}
			
			// maxY is the lowest bottom among the individuals: maxHeight/2 for CENTER, minHeight/2
			// for BOTTOM, and maxHeight - minHeight/2 for TOP.
			double maxY = maxHeight/2;
			if(alignment==ALIGNMENT_BOTTOM) {
				maxY = minHeight/2;
			} else if(alignment==ALIGNMENT_TOP) {
				maxY = maxHeight - minHeight/2;
			}

			double bottom = maxY;
			
			// A wide family's depth is the largest count of reserved slots between it and any of
			// its predecessors, both ends included, so the depth is at least 1. Example: maxY 20,
			// rowDistance 10, height 20 and depth 2 give y = 20 + 10 + 30 = 60.
			for(int i = 0; i < families2.size(); i++) {
				final Node node = (Node) families2.get(i);
				
				final int xIdx = ((Integer) familyRowIdx.get(i)).intValue();
				int depth = 0;

				for(Segment ec = node.predecessors(); ec.hasNext(); ec.next()) {
					final int parentIdx = row.indexOf(ec.getHead());
					final int start = Math.min(xIdx, parentIdx);
					final int end = Math.max(xIdx, parentIdx);
					
					int height = 0;
					for(int j=start; j <= end; j++) {
						height += usedSpace[j];
					}
					depth = Math.max(height, depth);
				}
				
				final NodeLayout nl = graph.getNodeLayout(node);
				final double y = maxY + rowDistance + (nl.getHeight()+rowDistance)*(depth-1);
				nl.setLocation(nl.getX(), y);
				bottom = Math.max(bottom, y + nl.getHeight());
			}
			
			// Spreads the exit points of each individual's edges to wide families across its
			// width.
			for(int i=0; i < individuals2.size(); i++) {
				final Node node = (Node) individuals2.get(i);
				
				final int myOffset = row.indexOf(node);				
				final EdgeList familyEdges = new EdgeList();
				int num = 0;
				
				for(EdgeCursor ec = node.getOutEdges(); ec.valid(); ec.next()) {
					final Edge e = ec.current();
					
					if(usedSpace[row.indexOf(e.getTarget())]>0) {
						familyEdges.add(e);
						num += 1;
					}
				}
				
				if(num > 0) {
					// gap is width/(num+1). Subtracting 2*row.size from positive offsets sorts
					// targets on the right below all targets on the left, and smaller offsets get
					// larger x. Example: row of 5, individual at slot 2, targets at 0, 1 and 4
					// give offsets -2, -1 and -8, so the exits lie at x = 2gap, gap and 3gap.
					final double gap = graph.getNodeLayout(node).getWidth()/(num+1);
					final int offsets[] = new int[familyEdges.size()];
					final double positions[] = new double[familyEdges.size()];
					
					for(int j=0; j < familyEdges.size(); j++) {
						final Edge e = (Edge) familyEdges.get(j);
						offsets[j] = row.indexOf(e.getTarget()) - myOffset;
						if(offsets[j] > 0) offsets[j] -= (row.size()*2);
						positions[j] = gap;
						
						for(int k=0; k < j; k++) {
							if(offsets[j] > offsets[k]) {
								positions[k] += gap;
							} else {
								positions[j] += gap;
							}
						}
					}
					
					for(int j=0; j < familyEdges.size(); j++) {
						final Edge e = (Edge) familyEdges.get(j);
						final EdgePath path = graph.getEdgePath(e);
						path.clearPoints();
						// The same exit x is written once relative to the node center and once as
						// an absolute x at the vertical center of the family node.
						path.insertPoint(new Point(0,0));
						
						final double x = positions[j];
						final NodeLayout otherNode = graph.getNodeLayout(e.getTarget());
						final double y = otherNode.getY() + otherNode.getHeight()/2;
						final NodeLayout mynl = graph.getNodeLayout(node);
						
						path.appendPoint(new Point(x - mynl.getWidth()/2,0));
						path.addPoint(mynl.getX() + x, y);
					}
				}	
			}
			
			// adjust side-nodes insets if they are above/below
			Insets insets = (Insets) nodeInsets.get(individuals2.get(0));
			// These insets are shared with the group node. CENTER extends the top by the depth
			// below maxY, BOTTOM sets a non-positive bottom, and TOP leaves the insets unchanged.
			if(insets!=null && alignment==ALIGNMENT_CENTER) {
				insets.top = (int) (bottom-maxY);
			} else if(insets!=null && alignment==ALIGNMENT_BOTTOM) {
				insets.bottom = (int) (maxY - bottom);
			}
		}
		
		/**
		 * Inserts the parent's unplaced families into row around the parent. It then places each
		 * family's other parent next to it and recurses depth-first for those parents after the
		 * whole batch of families.
		 */
		private void distributeChildren(final app.core.EdgePath individuals
				, final app.core.EdgePath families, final app.core.EdgePath row, final Node parent) {
			
			final app.core.EdgePath myChildren = new app.core.EdgePath();
			final ArrayList dcem = new ArrayList();
			
			for(Segment ec = parent.successors(); ec.hasNext(); ec.next()) {
				final Node child = ec.getHead();
				// each family is handled only once
				if(families.remove(child)) {
					// families.remove succeeds only once, so a family shared by two parents is
					// placed by the first one to reach it. Families are kept sorted by descendant
					// count, and equal counts keep their encounter order. Example: counts 3, 1, 3
					// give 1, 3, 3.
					boolean added = false;
					int dce = countDescendants(child, parent, new app.core.EdgePath(parent));
					for(int i=0; i<dcem.size(); i++) {
						if(((Integer) dcem.get(i)).intValue() > dce) {
							dcem.add(i, new Integer(dce));
							myChildren.add(i, child);
							added = true;
							break;
						}
					}
					if(!added) {
						dcem.add(new Integer(dce));
						myChildren.add(child);
					}
				}
			}
			
			Object nested = null;
			final DataMap2 familyType = parent.getGraph().getDataProvider(FAMILY_TYPE_KEY);
			boolean rightMost = false;
			
			if(myChildren.size() == 1 && row.indexOf(parent) == row.size()-1) {
				rightMost = true;
			}
			
			// For FIRST_FEMALE and ALTERNATE_REVERSED, all families go to the end of the row when
			// (placement is ALTERNATE_REVERSED) equals (parent is MALE), and otherwise to the
			// front. Example: FIRST_FEMALE with a MALE parent prepends.
			if(placement == PLACEMENT_FIRST_FEMALE || placement == PLACEMENT_ALTERNATE_REVERSED) {
				for(int i=0; i < myChildren.size(); i++) {
					final Node child = (Node) myChildren.get(i);
					if((placement==PLACEMENT_ALTERNATE_REVERSED)==MALE.equals(familyType.get(parent))) {
						row.add(child);
					} else {
						row.add(0, child);
					}
					
				}
			} else if(placement == PLACEMENT_DEFAULT || row.size() != 1 || myChildren.size() != 1) {
				// Families alternate around the parent. Example: starting from [P], families c0 to
				// c3 give [c2, c0, P, c1, c3]. A single family for a parent at the row's end goes
				// to its right.
				final int myIndex = row.indexOf(parent);
				int rcidx = row.indexOf(parent) + 1;
				
				for(int i=0; i < myChildren.size(); i++) {
					final Node child = (Node) myChildren.get(i);
					if((i%2 == 0) && !rightMost) {
						row.add(myIndex, child);
					} else {
						row.add(rcidx, child);
					}
					rcidx++;
				}
			} else if((placement==PLACEMENT_ALTERNATE)==MALE.equals(familyType.get(parent))) {
				// Only reached when the row holds just the root and one family under FIRST_MALE,
				// ALTERNATE or an unlisted placement: the family is appended when (placement is
				// ALTERNATE) equals (parent is MALE), and otherwise prepended.
				row.add(myChildren.get(0));
			} else {
				row.add(0, myChildren.get(0));
			}
			
			final app.core.EdgePath nextParents = new app.core.EdgePath();
			for(int i=0; i < myChildren.size(); i++) {
				boolean done = true;
				final Node child = (Node) myChildren.get(i);
				
				Node parent2 = null;				
				// parent2 ends as the first predecessor other than parent; when there is none, it
				// ends as the last predecessor seen, and done stays true.
				for(Segment ec = child.predecessors(); ec.hasNext(); ec.next()) {
					parent2 = ec.getHead();
					if(parent2!=parent) {
						done = false;
						break;
					}
				}
				
				if(individuals.remove(parent2)) {
					nextParents.add(parent2);
				
					// place parent2
					final int pb = row.indexOf(child);
					// An unplaced other parent goes on the side of the family away from parent and
					// is queued for its own recursion.
					if(row.indexOf(parent) > pb) {
						row.add(row.indexOf(child), parent2);
					} else {
						row.add(row.indexOf(child)+1, parent2);
					}
				} else if(!done){
					// When the other parent is already in the row, the family is moved to the slot
					// of whichever of its predecessors sits furthest right. Example: [A, F, X, B]
					// becomes [A, X, F, B].
					int other = 0;
					row.remove(child);
					
					for(Segment ec = child.predecessors(); ec.hasNext(); ec.next()) {
						other = Math.max(row.indexOf(ec.getHead()), other);						
					}
						
					row.add(other, child);
				}				
			}
			
			nested = null;
			for(int i=0; i<nextParents.size(); i++) {
				distributeChildren(individuals, families, row, (Node) nextParents.get(i));
			}
		}
		
		/**
		 * Counts node plus everything reached through its predecessors other than current and
		 * their other successors. The shared visited path stops each predecessor from being
		 * counted twice. Example: family F whose other parent Q has one more family G gives 2.
		 */
		private int countDescendants(Node node, Node current, app.core.EdgePath visited) {
			int number = 1;
			for(Segment ec = node.predecessors(); ec.hasNext(); ec.next()) {
				final Node neighbour = ec.getHead();
				if(neighbour != current && visited.indexOf(neighbour) == -1) {
					visited.add(neighbour);
					
					for(Segment ec2 = neighbour.successors(); ec2.hasNext(); ec2.next()) {
						final Node sibling = ec2.getHead();
						if(sibling != node) {
							number += countDescendants(sibling, neighbour, visited);
						}
					}
				}
			}
			return number;
		}
	}
	
	/**
	 * Created in buildGroups and disposed in releaseDataProviders.
	 */
	private SequenceConstraintFactory spouseEdgeLayouter = null;
	
	/**
	 * Option for {@link #setPlacement(int) family placement}.
	 */
	public static final int PLACEMENT_DEFAULT = 0;

	/**
	 * Option for {@link #setPlacement(int) family placement}.
	 */
	public static final int PLACEMENT_FIRST_MALE = 1;
	
	/**
	 * Option for {@link #setPlacement(int) family placement}.
	 */
	public static final int PLACEMENT_FIRST_FEMALE = 2;

	/**
	 * Option for {@link #setPlacement(int) family placement}.
	 */
	public static final int PLACEMENT_ALTERNATE = 3;
	
	/**
	 * Option for {@link #setPlacement(int) family placement}.
	 */
	public static final int PLACEMENT_ALTERNATE_REVERSED = 4;

	private int placement = PLACEMENT_DEFAULT;
	
	/**
	 * Returns the placement policy when ordering families of a generation.
	 */
	public int getPlacement() {
		return placement;
	}
	
	/**
	 * Sets the placement policy when ordering families of a generation.
	 */
	public void setPlacement(final int type) {
		// No range check. PLACEMENT_FIRST_MALE is never tested by name and takes the branches left
		// over once the other constants have been compared. The value is read on the next layout.
		placement = type;
	}

}
