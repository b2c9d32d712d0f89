package app.core;

/**
 * A structural change of a graph: its type and the node or edge it concerns.
 */
public class GraphEvent
{
  public static final int NODE_CREATION = 0;
  public static final int EDGE_CREATION = 1;
  public static final int EDGE_CHANGE = 2;
  public static final int NODE_REMOVAL = 3;
  public static final int EDGE_REMOVAL = 5;
  public static final int NODE_REINSERTION = 6;
  public static final int EDGE_REINSERTION = 7;
  // A hidden node or edge leaves the graph as a removed one does, and is reported the same way.
  public static final int NODE_HIDING = NODE_REMOVAL;
  public static final int EDGE_HIDING = EDGE_REMOVAL;

  private final int type;
  private final Object subject;

  public GraphEvent( int type, Object subject )
  {
    this.type = type;
    this.subject = subject;
  }

  public int getType()
  {
    return type;
  }

  public Object getSubject()
  {
    return subject;
  }
}
