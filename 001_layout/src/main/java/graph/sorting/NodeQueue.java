package graph.sorting;

/**
 * A priority queue of the nodes of a graph with object keys in the order of a comparator; the
 * node with the smallest key comes first. Each node is queued at most once.
 */
public interface NodeQueue
{
}
