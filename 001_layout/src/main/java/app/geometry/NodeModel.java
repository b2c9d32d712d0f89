package app.geometry;

/**
 * Tells which nodes of a split graph the compaction may move (see PointNodeModel). No caller reads
 * a node model through this type.
 */
interface NodeModel {
}
