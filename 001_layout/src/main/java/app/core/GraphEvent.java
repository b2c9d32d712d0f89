package app.core;

/**
 * A structural change of a graph: its type and the node or edge it concerns.
 */
public class GraphEvent
{
  public static final int NODE_REMOVAL = 0;
  public static final int EDGE_REMOVAL = 1;
  public static final int NODE_CREATION = 2;
  public static final int NODE_REINSERTION = 3;
  public static final int EDGE_CREATION = 4;
  public static final int EDGE_CHANGE = 5;
  public static final int NODE_HIDING = 6;
  public static final int EDGE_HIDING = 7;
  public static final int EDGE_REINSERTION = 8;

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
