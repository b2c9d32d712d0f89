package app.labellayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A layouter that runs several layouters one after the other on the same graph.
 */
public class LayoutSequence implements LayoutListener {
	/** Key of a layouter per (group) node. */
	public static final Object NODE_LAYOUTER_KEY = "app.labellayout.LayoutSequence.NODE_LAYOUTER";

	private final List layouters = new ArrayList();

	public void add( LayoutListener layouter ) {
		layouters.add( layouter );
	}

	/** True when every layouter of the sequence can lay out the graph. */
	public boolean canLayout( LayoutGraph graph ) {
		for( int i = 0; i < layouters.size(); i++ ) {
			if( !( (LayoutListener) layouters.get( i ) ).canLayout( graph ) ) {
				return false;
			}
		}
		return true;
	}

	public void doLayout( LayoutGraph graph ) {
		// A layouter given for the nodes shown (e.g. the members of one group) lays them out in
		// place of the sequence.
		final app.core.DataMap2 own = graph.getDataProvider( NODE_LAYOUTER_KEY );
		if( own != null && graph.nodeCount() > 0 && own.get( graph.firstNode() ) != null ) {
			( (LayoutListener) own.get( graph.firstNode() ) ).doLayout( graph );
			return;
		}
		for( int i = 0; i < layouters.size(); i++ ) {
			( (LayoutListener) layouters.get( i ) ).doLayout( graph );
		}
	}
}
