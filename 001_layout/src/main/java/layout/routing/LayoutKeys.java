package layout.routing;

import app.core.AttributeAccessor;
import app.core.EdgePath;
import app.core.Segment;
import app.labellayout.LayoutGraph;

/**
 * Tags for the nodes the routing stages insert, kept in a node map, and the tag of a list of
 * nodes read from it.
 */
public class LayoutKeys
{
  public static final Object NONE_TAG = "layout.routing.LayoutKeys.NONE";
  public static final Object DUMMY_KEY = "layout.routing.LayoutKeys.DUMMY";
  public static final Object SOURCE_KEY = "layout.routing.LayoutKeys.SOURCE";
  public static final Object TARGET_KEY = "layout.routing.LayoutKeys.TARGET";
  public static final Object SIDE_DUMMY_TAG = "layout.routing.LayoutKeys.SIDE_DUMMY";
  public static final Object PORT_TAG = "layout.routing.LayoutKeys.PORT";

  /** A new node map for the tags; untagged nodes read null. */
  public static AttributeAccessor create( LayoutGraph graph )
  {
    return graph.createNodeMap();
  }

  public static AttributeAccessor createIndexAccessor( LayoutGraph graph ) { return create( graph ); }

  /** The tag of the first tagged node of the list, NONE_TAG if none is tagged. */
  public static Object getTag( EdgePath nodes, AttributeAccessor tags )
  {
    for( Segment sc = nodes.nodes(); sc.ok(); sc.next() )
    {
      Object tag = tags.get( sc.node() );
      if( tag != null )
      {
        return tag;
      }
    }
    return NONE_TAG;
  }

  public static Object getEdgeKey( EdgePath nodes, AttributeAccessor tags ) { return getTag( nodes, tags ); }
}
