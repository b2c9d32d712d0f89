package app.core;

/**
 * Thrown where a graph operation or an algorithm meets a graph it cannot handle.
 */
public class GraphException extends RuntimeException
{
  public GraphException( String message )
  {
    super( message );
  }
}
