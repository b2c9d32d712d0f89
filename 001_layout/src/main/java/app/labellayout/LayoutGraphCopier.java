/*
 * Copies layout graphs so that each copied node keeps the size, location and labels of its source,
 * and each copied edge keeps its end points, bends and labels. Graphs that are not layout graphs
 * fall back to a default factory. The nested adapter also carries node data, node ids and owner
 * ids into the copy. Its beforeCopy must run first to fetch or create the maps, then afterNodeCopy
 * for each node, then beforeCopyMapped, which resolves owners and clears the shared fields.
 */
package app.labellayout;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.DefaultListener;
import app.core.DirectionSink;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import geom.Point;
import app.layout.grouping.LayoutKeys;
import app.util.GraphCopier.CopyFactory;
import app.util.GraphCopier.DelegatingCopyFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * A copy factory for layout graphs that copies node layouts, edge paths and labels.
 */
public class LayoutGraphCopier implements CopyFactory {
	/**
	 * Fallback used by createNode and createEdge when the source graph is not a LayoutGraph.
	 */
	private static final CopyFactory IDENTITY_COPIER = new DefaultListener();

	public Node createNode( Graph dstGraph, Node srcNode ) {
		final Graph srcg = srcNode.getGraph();
		if( srcg instanceof LayoutGraph ) {
			final LayoutGraph g0 = ( LayoutGraph ) srcg;
			final NodeLayout nl0 = g0.getLayout( srcNode );
			final Node newNode = dstGraph.createNode();
			// From here the destination is cast to LayoutGraph, so a LayoutGraph source needs a
			// LayoutGraph destination.
			final LayoutGraph g1 = ( LayoutGraph ) dstGraph;
			final NodeLayout nl1 = g1.getLayout( newNode );
			nl1.setSize( nl0.getWidth(), nl0.getHeight() );
			nl1.setLocation( nl0.getX(), nl0.getY() );
			copyNodeLabels( g0, srcNode, g1, newNode );
			return newNode;
		}
		return IDENTITY_COPIER.createNode( dstGraph, srcNode );
	}

	protected void copyNodeLabels( LayoutGraph g0, Node srcNode, LayoutGraph g1, Node newNode ) {
		// Labels are copied only when the destination is a LabelList, which is the graph type that
		// createGraph returns.
		if( g1 instanceof LabelList ) {
			final LabelPlacement2[] plss0 = g0.getNodeLabels( srcNode );
			final LabelList ll = ( LabelList ) g1;
			final LabelPlacement2[] plss1 = new LabelPlacement2[ plss0.length ];
			for( int i = 0; i < plss0.length; i++ ) {
				plss1[ i ] = copyNodeLabel( plss0[ i ] );
			}
			ll.setNodeLabels( newNode, plss1 );
		}
	}

	protected LabelPlacement2 copyNodeLabel( LabelPlacement2 pl ) {
		CopiedNodeLabel result = new CopiedNodeLabel();
		result.setLabelModel( pl.getLabelModel() );
		result.setModelParameter( pl.getModelParameter() );
		result.setBox( pl.getBox() );
		return result;
	}

	public Edge createEdge( Graph dstGraph, Node newSrc, Node newTgt, Edge srcEdge ) {
		final Graph srcg = srcEdge.getGraph();
		if( srcg instanceof LayoutGraph ) {
			final LayoutGraph g1 = ( LayoutGraph ) dstGraph;
			final Edge e1 = g1.createEdge( newSrc, newTgt );
			final EdgePath ep1 = g1.getPath( e1 );
			final LayoutGraph g0 = ( LayoutGraph ) srcg;
			final EdgePath ep0 = g0.getPath( srcEdge );
			// The source point is passed to appendPoint and the target point to insertPoint, then
			// each bend is added by its coordinates in source order.
			ep1.appendPoint( ep0.getSourcePoint() );
			ep1.insertPoint( ep0.getTargetPoint() );
			for( int j = 0; j < ep0.getPointCount(); j++ ) {
				final Point p = ep0.getPoint( j );
				ep1.addPoint( p.getX(), p.getY() );
			}
			copyEdgeLabels( g0, srcEdge, g1, e1 );
			return e1;
		}
		return IDENTITY_COPIER.createEdge( dstGraph, newSrc, newTgt, srcEdge );
	}

	protected void copyEdgeLabels( LayoutGraph g0, Edge srcEdge, LayoutGraph g1, Edge newEdge ) {
		if( g1 instanceof LabelList ) {
			final EdgeLabelLayout[] srcLabels = g0.getEdgeLabels( srcEdge );
			final LabelList ll = ( LabelList ) g1;
			final EdgeLabelLayout[] dstLabels = new EdgeLabelLayout[ srcLabels.length ];
			for( int i = 0; i < srcLabels.length; i++ ) {
				dstLabels[ i ] = copyEdgeLabel( srcLabels[ i ] );
			}
			ll.setEdgeLabels( newEdge, dstLabels );
		}
	}

	protected EdgeLabelLayout copyEdgeLabel( EdgeLabelLayout origin ) {
		EditableLabel result = new EditableLabel();
		result.setLabelModel( origin.getLabelModel() );
		result.setModelParameter( origin.getModelParameter() );
		result.setPlacement( origin.getPlacement() );
		result.setBox( origin.getBox() );
		return result;
	}

	public Graph createGraph() {
		return new LabelList();
	}

	public void copyGraphData( Graph dstGraph, Graph srcGraph ) {
	}

	public void copyGraphDataMapped( Graph dstGraph, Graph srcGraph, final Map nodeMap, Map edgeMap ) {
	}

	/**
	 * Copy factory that also maps the node data, node ids and owner ids
	 * registered with {@link LayoutKeys} to the copied graph.
	 */
	public static class CopyAdapter extends DelegatingCopyFactory {
		/**
		 * Holds the destination map under NODE_DATA_KEY; nodeLabelSink holds the one under
		 * NODE_ID_KEY and edgeLabelSink the one under OWNER_ID_KEY.
		 */
		private AttributeAccessor nodeOwnerSink;

		public CopyAdapter() {
			this( new LayoutGraphCopier() );
		}

		public CopyAdapter( CopyFactory delegate ) {
			super( delegate );
		}

		protected void beforeCopy( Graph srcGraph, Graph dstGraph ) {
			super.beforeCopy( srcGraph, dstGraph );

			nodeDataMap = srcGraph.getDataMap( LayoutKeys.NODE_DATA_KEY );
			nodeIdMap = srcGraph.getDataMap( LayoutKeys.NODE_ID_KEY );
			ownerIdMap = srcGraph.getDataMap( LayoutKeys.OWNER_ID_KEY );

			// If any of the three source maps is missing, the sinks stay null and the later hooks
			// copy nothing.
			if( nodeDataMap == null ||
			    nodeIdMap == null ||
			    ownerIdMap == null
			) {
				return;
			}

			nodeOwnerSink = ( AttributeAccessor ) dstGraph.getDataMap( LayoutKeys.NODE_DATA_KEY );
			nodeLabelSink = ( AttributeAccessor ) dstGraph.getDataMap( LayoutKeys.NODE_ID_KEY );
			edgeLabelSink = ( AttributeAccessor ) dstGraph.getDataMap( LayoutKeys.OWNER_ID_KEY );
			// Each destination map is reused if already registered, otherwise a new node map is
			// created and registered.
			if( nodeOwnerSink == null ) {
				dstGraph.addDataMap( LayoutKeys.NODE_DATA_KEY, nodeOwnerSink = dstGraph.createNodeMap() );
			}
			if( nodeLabelSink == null ) {
				dstGraph.addDataMap( LayoutKeys.NODE_ID_KEY, nodeLabelSink = dstGraph.createNodeMap() );
			}
			if( edgeLabelSink == null ) {
				dstGraph.addDataMap( LayoutKeys.OWNER_ID_KEY, edgeLabelSink = dstGraph.createNodeMap() );
			}
		}

		protected void beforeCopyMapped( Graph srcGraph, Graph dstGraph, Map nodeMap, Map edgeMap ) {
			super.beforeCopyMapped( srcGraph, dstGraph, nodeMap, edgeMap );

			// Runs only when beforeCopy found all maps. It reads ids from nodeLabelSink, so the
			// values afterNodeCopy wrote there are the ones handed to owned nodes.
			if( nodeLabelSink != null ) {
				final HashMap idToNode = new HashMap();
				final HashMap ownerToNode = new HashMap();
				Segment seg = srcGraph.nodes();
				while( seg.ok() ) {
					final Node srcN = seg.getHead();
					final Object nodeId = nodeIdMap.get( srcN );
					// If two source nodes share an id, the later one in iteration order wins.
					idToNode.put( nodeId, srcN );
					seg.next();
				}
				seg = srcGraph.nodes();
				while( seg.ok() ) {
					final Node labelOwner = seg.getHead();
					final Object owner = ownerIdMap.get( labelOwner );
					// Maps the copy of each source node to the source node whose id equals its owner
					// id, or to null if there is none.
					ownerToNode.put( nodeMap.get( labelOwner ), idToNode.get( owner ) );
					seg.next();
				}
				seg = dstGraph.nodes();
				while( seg.ok() ) {
					final Node dstN = seg.getHead();
					// Example: source A has id "a" and B has owner id "a"; for the copy B' this
					// gives A, the owner's copy is A', and B' receives the id stored for A', which
					// is A' itself under the default mapOwner.
					Node labelOwner = ( Node ) ownerToNode.get( dstN );
					if( labelOwner != null ) {
						Node owner = ( Node ) nodeMap.get( labelOwner );
						edgeLabelSink.set( dstN, nodeLabelSink.get( owner ) );
					}
					seg.next();
				}
			}
			// Clearing the fields makes afterNodeCopy a no-op until the next beforeCopy.
			edgeLabelSink = null;
			nodeLabelSink = null;
			nodeOwnerSink = null;
			ownerIdMap = null;
			nodeIdMap = null;
			nodeDataMap = null;
		}

		protected void afterNodeCopy( Node srcNode, Node dstNode ) {
			super.afterNodeCopy( srcNode, dstNode );
			// Both checks are needed because beforeCopy returns early and beforeCopyMapped clears
			// the fields.
			if( nodeIdMap == null ) return;
			if( nodeLabelSink == null ) return;
			final Object srcId = nodeIdMap.get( srcNode );
			// The copy's id comes from mapOwner rather than from the source id.
			nodeLabelSink.set( dstNode, mapOwner( srcId, dstNode ) );
			nodeOwnerSink.setBool( dstNode, nodeDataMap.getBool( srcNode ) );
		}

		/**
		 * Hook that chooses the id value stored for a copied node; the default ignores the
		 * original id and returns the copied node.
		 */
		protected Object mapOwner( Object originalOwner, Node mappedOwner ) {
			return mappedOwner;
		}

		private DataMap2 nodeDataMap;
		private DataMap2 nodeIdMap;
		private DataMap2 ownerIdMap;
		private AttributeAccessor nodeLabelSink;
		private AttributeAccessor edgeLabelSink;
	}
}
