package app.layout.ports;

import app.core.DirectionSink;

/**
 * A change of the tree made before its layout and undone after it, e.g. moving children below a
 * dummy node. placeCopies gets the router's per-node placers, port callbacks and comparators, so
 * that nodes it adds can be given theirs.
 */
public interface PlacementStep
{
  void placeCopies( DirectionSink placers, DirectionSink ports, DirectionSink comparators );

  void restoreCopies();
}
