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
		for( int i = 0; i < layouters.size(); i++ ) {
			( (LayoutListener) layouters.get( i ) ).doLayout( graph );
		}
	}
}
