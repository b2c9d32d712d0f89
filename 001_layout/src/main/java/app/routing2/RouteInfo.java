package app.routing2;

/**
 * Routing data kept per edge. Entry is the base of the record of one edge; its subclasses hold
 * the data.
 */
public class RouteInfo
{
  public static class Entry
  {
  }
}
