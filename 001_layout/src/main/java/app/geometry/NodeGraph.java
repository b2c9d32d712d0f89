package app.geometry;

import java.util.HashMap;

import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.layout.split.SplitContext;
import app.routing2.EdgeRef;
import app.routing2.FaceCursor;
import app.routing2.NodeRef;

/**
 * The split context as the face decomposition of the compaction reads it: faces, the angle at
 * each corner of a face and the kinds of the split nodes.
 */
public class NodeGraph extends SplitContext
{
  private final DataMap2 included;
  private final DataMap2 flagged;
  private final DataMap2 ends;
  private final HashMap angles = new HashMap();

  /**
   * @param included marks the split nodes that lie on the box of a node, may be null
   * @param flagged marks the split nodes whose reflex corners on the outer face are cut first,
   *        may be null
   * @param ends marks the split nodes where an edge ends on the box of a node, may be null
   */
  public NodeGraph( EdgeRef embedding, DataMap2 included, DataMap2 flagged, DataMap2 ends )
  {
    super( embedding );
    this.included = included;
    this.flagged = flagged;
    this.ends = ends;
  }

  /**
   * The faces of the embedding.
   */
  public FaceCursor nodes()
  {
    return getEdgeRef().getFaces();
  }

  public EdgeRef links()
  {
    return getEdgeRef();
  }

  public Node sourceNode( Edge e )
  {
    return e.getSource();
  }

  /**
   * The angle, in quarter turns, inside the face of e at the source of e: with the out-edges of a
   * node in clockwise order, a face lies to the left of its walk, so the angle runs clockwise from
   * the reverse of the edge before e on the face, which is the out-edge before e, to e. A node
   * with a single link has the full angle 4. An angle set with setAngle is given as it was set.
   */
  public int getAngle( Edge e )
  {
    if ( angles.containsKey( e ) )
    {
      return ( (Integer) angles.get( e ) ).intValue();
    }
    Edge before = e.getPrevOut() != null ? e.getPrevOut() : e.getSource().lastOutEdge();
    if ( before == e )
    {
      return 4;
    }
    int turns = 0;
    for ( app.layout.split.EdgeDirection d = getEdgeDirection( before ); !d.isSameAs( getEdgeDirection( e ) ); d = d.next() )
    {
      turns++;
    }
    return turns;
  }

  /**
   * Sets the angle at the source of e (see getAngle), for an edge put into the cyclic order
   * before the directions of its edges are set.
   */
  public void setAngle( Edge e, int quarterTurns )
  {
    angles.put( e, Integer.valueOf( quarterTurns ) );
  }

  /**
   * True for a split node where an edge ends on the box of a node. The compaction reads the
   * corners at such nodes as part of the box, not a node with a single link: a leaf drawn as a
   * point is an ordinary corner.
   */
  public boolean isEnd( Node n )
  {
    return ends != null && ends.getBoolean( n );
  }

  public boolean isIncluded( Node n )
  {
    return included != null && included.getBoolean( n );
  }

  public boolean isFlagged( Node n )
  {
    return flagged != null && flagged.getBoolean( n );
  }

  /**
   * True for a node on the outer face.
   */
  public boolean isExternal( Node n )
  {
    NodeRef outer = getEdgeRef().getOuterFace();
    for ( EdgeCursor ec = n.outEdges(); ec.ok(); ec.next() )
    {
      if ( getEdgeRef().getFace( ec.edge() ) == outer )
      {
        return true;
      }
    }
    return false;
  }
}
