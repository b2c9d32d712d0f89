package layout.orthogonal.route;

/**
 * The group of an edge at one of its ends, as GroupRouter reads it from the source and target
 * group maps: the edges at a node that hold the same group object are bundled at one dummy node.
 */
public class EdgeSide
{
  private final boolean active;
  private final boolean special;
  private final boolean marked;
  private final boolean flagged;

  /**
   * @param active whether the group is bundled at all
   * @param special whether the incoming and the outgoing edges of the group are bundled apart
   * @param marked whether the group's edges mark their layer and overlapping sources are joined
   * @param flagged whether the group's edges are directed when the layers are assigned
   */
  public EdgeSide( boolean active, boolean special, boolean marked, boolean flagged )
  {
    this.active = active;
    this.special = special;
    this.marked = marked;
    this.flagged = flagged;
  }

  public boolean isActive()
  {
    return active;
  }

  public boolean isSpecial()
  {
    return special;
  }

  public boolean isMarked()
  {
    return marked;
  }

  public boolean isFlagged()
  {
    return flagged;
  }
}
