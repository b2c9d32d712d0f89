package app.core;

/**
 * Values that can be read and written, kept for the edges of a graph (see Graph.createEdgeMap).
 */
public interface DataMap extends DataMap2, DirectionSink
{
}
