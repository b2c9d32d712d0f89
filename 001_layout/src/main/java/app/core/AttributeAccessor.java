package app.core;

/**
 * Values that can be read and written, kept for the nodes of a graph (see Graph.createNodeMap).
 */
public interface AttributeAccessor extends DataMap2, DirectionSink
{
}
