package app.labellayout;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import geom.Point;
import geom.Rectangle2;

/**
 *  A layout stage that stores the positions of edge labels and, optionally, of
 *  node labels relative to the center of their (source) node before delegating to
 *  the aggregated layout stage. Afterwards the labels' model parameters are
 *  recomputed from the stored positions and the stored data is released.
 */
public class EdgeLabelPlacer implements LayoutStage {
	public EdgeLabelPlacer() {
	}

	/**
	 * Specifies the aggregated layout stage.
	 * Calling {@link #doLayout(LayoutGraph)} will delegate to this stage.
	 */
	public void setCoreLayouter( LayoutListener layouter ) {
		this.layouter = layouter;
	}

	/**
	 * Returns the currently set layout stage.
	 */
	public LayoutListener getCoreLayouter() {
		return layouter;
	}

	public boolean canLayout( LayoutGraph graph ) {
		return layouter != null ? layouter
				.canLayout( graph ):false;
	}

	/**
	 * Delegates to the aggregated layout stage after storing the label positions.
	 * Afterwards the label model parameters are updated from the stored positions
	 * and the stored data is removed.
	 */
	public void doLayout( LayoutGraph graph ) {
		// Without a layout stage nothing is stored, laid out or changed.
		if( layouter != null ) {
			if( isPlaceNodeLabels() || isPlaceAtSource() ) {
				placeLabels( graph );
			}

			// do the layout calculation
			layouter.doLayout( graph );
			// update the labels from the stored positions
			applyLabelModels( graph );
			// This runs after applyLabelModels because that method looks the tables up by key.
			disposeLabelTables( graph );
		}
	}

	private boolean hasLabelModelFilter() {
		return labelModelFilter != null;
	}

	/**
	 * Stores the label positions relative to the center of the (source) node.
	 */
	private void placeLabels( LayoutGraph graph ) {
		// edge labels relative to the source node
		if( graph.getDataMap( LabelLayoutKeys.edgeLabelKey ) == null && isPlaceNodeLabels() ) {
			// This block, which stores edge labels, is gated by isPlaceNodeLabels; the node block
			// below is gated by isPlaceAtSource. A map already registered under edgeLabelKey is
			// left in place and still used by applyLabelModels. nodeLabelTable then stays null, so
			// disposeLabelTables does not remove that map.
			nodeLabelTable = graph.createEdgeMap();
			graph.addDataMap( LabelLayoutKeys.edgeLabelKey, nodeLabelTable );
			EdgeCursor edges = graph.edges();
			while( edges.ok() ) {
				final Edge edge = edges.currentNode();
				final NodeLayout src = graph.getNodeLayout( edge.getSource() );
				final NodeLayout tgt = graph.getNodeLayout( edge.getTarget() );
				EdgePath edgePath = graph.getEdgeLayout( edge );
				final EdgeLabelLayout[] eels = graph.getEdgeLabelLayouts( edge );
				final LabelPlacement[] lps = new LabelPlacement[ eels.length ];

				for( int j = 0; j < eels.length; j++ ) {
					final Rectangle2 lb = eels[ j ].getBox();
					lps[ j ] = new LabelPlacement( lb.getWidth(), lb.getHeight(), eels[ j ].getPlacement() );
					final Point anchorPoint = eels[ j ]
							.getLabelModel()
							.computePortPoint(
									lb,
									edgePath,
									src,
									tgt,
									eels[ j ].getModelParameter() );
					// Positions are stored relative to the source node's center. A node at (10,
					// 20) of size 40 x 20 has its center at (30, 30), so an anchor at (50, 35) is
					// stored as (20, 5).
					lps[ j ].setPosition(
							anchorPoint.x - (src.getX() + (.5d * src.getWidth())),
							anchorPoint.y - (src.getY() + (.5d * src.getHeight()))
					);
				}
				// The array follows the order of getEdgeLabelLayouts, and applyLabelModels pairs
				// entries by index.
				nodeLabelTable.set( edge, lps );
				edges.next();
			}
		}
		// node labels relative to their node
		if( graph.getDataMap( LabelLayoutKeys.nodeLabelKey ) == null && isPlaceAtSource() ) {
			portLabelTable = graph.createNodeMap();
			graph.addDataMap( LabelLayoutKeys.nodeLabelKey, portLabelTable );
			Segment nodes = graph.nodes();
			while( nodes.ok() ) {
				final Node node = nodes.getHead();
				final NodeLayout src = graph.getNodeLayout( node );
				final LabelPlacement2[] pls = graph.getNodeLabelLayouts( node );
				final LabelPlacement[] mls = new LabelPlacement[ pls.length ];

				for( int j = 0; j < pls.length; j++ ) {
					final Rectangle2 lb = pls[ j ].getBox();
					// Node labels are stored with placement 0.
					mls[ j ] = new LabelPlacement( lb.getWidth(), lb.getHeight() );
					final Point anchorPoint = pls[ j ]
							.getLabelModel()
							.getLabelPosition(
									lb,
									src,
									pls[ j ].getModelParameter() );
					mls[ j ].setPosition(
							anchorPoint.x - (src.getX() + (.5d * src.getWidth())),
							anchorPoint.y - (src.getY() + (.5d * src.getHeight()))
					);
				}
				portLabelTable.set( node, mls );
				nodes.next();
			}
		}
	}

	/**
	 * Removes the label data stored by this stage.
	 */
	private void disposeLabelTables( LayoutGraph graph ) {
		if( nodeLabelTable != null ) {
			graph.removeDataMap( LabelLayoutKeys.edgeLabelKey );
			graph.disposeEdgeMap( nodeLabelTable );
			nodeLabelTable = null;
		}
		if( portLabelTable != null ) {
			graph.removeDataMap( LabelLayoutKeys.nodeLabelKey );
			graph.disposeNodeMap( portLabelTable );
			portLabelTable = null;
		}
	}

	private void applyLabelModels( LayoutGraph graph ) {
		DataMap2 edgeLabelTable = graph.getDataMap( LabelLayoutKeys.edgeLabelKey );
		DataMap2 portLabelTable = graph.getDataMap( LabelLayoutKeys.nodeLabelKey );
		if( edgeLabelTable == null && portLabelTable == null )
			return;

		if( !placePortLabels && !placeEdgeLabels )
			return;

		Segment nodes = graph.nodes();
		while( nodes.ok() ) {
			final Node n = nodes.getHead();

			// Node label parameters are rebuilt only when placeEdgeLabels is set, and edge label
			// parameters only when placePortLabels is set.
			if( portLabelTable != null && placeEdgeLabels ) {
				LabelPlacement[] mlls = ( LabelPlacement[] ) portLabelTable.get( n );
				LabelPlacement2[] llls = graph.getNodeLabelLayouts( n );
				// A count mismatch, such as labels added or removed during the layout, skips that
				// element instead of pairing the wrong entries.
				if( mlls != null && llls != null && mlls.length == llls.length ) {
					for( int j = 0; j < llls.length; j++ ) {
						applyNodeLabel( graph, n, llls[ j ], mlls[ j ] );
					}
				}
			}

			if( edgeLabelTable != null && placePortLabels ) {
				// Each edge is reached once, through its source node's outgoing edges, from last
				// to first.
				Edge edge = n.getLastOutEdge();
				while( edge != null ) {
					LabelPlacement[] mlls = ( LabelPlacement[] ) edgeLabelTable.get( edge );
					EdgeLabelLayout[] llls = graph.getEdgeLabelLayouts( edge );
					if( mlls != null && llls != null && mlls.length == llls.length ) {
						for( int j = 0; j < llls.length; j++ ) {
							applyEdgeLabel( graph, edge, llls[ j ], mlls[ j ] );
						}
					}
					edge = edge.getPrevOut();
				}
			}
			nodes.next();
		}
	}

	private void applyEdgeLabel( LayoutGraph graph, Edge e, EdgeLabelLayout eel, LabelPlacement ml ) {
		// The stored position is relative to the source center, so it is made absolute against the
		// center after the layout run. The parameter is derived against the layouts as they are then.
		ml.setPosition( ml.getX() + graph.getCenterX( e.getSource() ), ml.getY() + graph.getCenterY( e.getSource() ) );
		eel.setModelParameter( eel.getLabelModel().computePortData( ml.toPoint(),
											graph.getEdgeLayout( e ),
											graph.getNodeLayout( e.getSource() ),
											graph.getNodeLayout( e.getTarget() )
		) );
	}

	private void applyNodeLabel( LayoutGraph graph, final Node n, LabelPlacement2 lpl, LabelPlacement ml ) {
		ml.setPosition( ml.getX() + graph.getCenterX( n ), ml.getY() + graph.getCenterY( n ) );
		lpl.setModelParameter( lpl.getLabelModel().findBestParams( ml.toPoint(), graph.getNodeLayout( n ) ) );
	}

	public boolean isPlacePortLabels() {
		return placePortLabels;
	}

	public void setPlacePortLabels( boolean placePortLabels ) {
		this.placePortLabels = placePortLabels;
	}

	public boolean isPlaceEdgeLabels() {
		return placeEdgeLabels;
	}

	public void setPlaceEdgeLabels( boolean placeEdgeLabels ) {
		this.placeEdgeLabels = placeEdgeLabels;
	}

	public boolean isPlaceAtSource() {
		return placeAtSource;
	}

	public void setPlaceAtSource( boolean placeAtSource ) {
		this.placeAtSource = placeAtSource;
	}

	public boolean isPlaceNodeLabels() {
		return placeNodeLabels;
	}

	public void setPlaceNodeLabels( boolean placeNodeLabels ) {
		this.placeNodeLabels = placeNodeLabels;
	}

	private LayoutListener layouter;
	private DataMap2 labelModelFilter;
	private DataMap nodeLabelTable;

	private DataMap2 edgeLabelFilter;
	private AttributeAccessor portLabelTable;
	/**
	 * With these defaults only edge labels are stored (placeNodeLabels) and only edge labels are
	 * updated (placePortLabels).
	 */
	private boolean placeAtSource = false;
	private boolean placeNodeLabels = true;
	private boolean placeEdgeLabels = false;
	private boolean placePortLabels = true;
}
