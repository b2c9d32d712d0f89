/*
 * Keeps graph nodes ordered by small non-negative int keys with one list per key value: a node
 * with key k sits in buckets[k], its key is stored through the indexer accessor, and
 * minNode/minBucket cache the current smallest entry. Each node owns a BucketRecord holding two
 * reusable list cells, one linked into its bucket and one into the elements list, so insert,
 * remove and key changes relink cells instead of allocating. After a removal, or after the
 * minimum's key is raised, the new minimum is found by scanning buckets upward from minBucket.
 */
package graph.sorting;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;

public class BucketPriorityQueue implements PriorityQueue{

	private AttributeAccessor indexer = null;
	/**
	 * True only when the queue created the indexer map itself; dispose frees the map only in that
	 * case.
	 */
	private boolean ownsIndexer = false;
	private DoublyLinkedList[] buckets = null;
	private DoublyLinkedList elements = null;
	private BucketRecord[] records = null;
	private Node minNode = null;
	private int minBucket = 0;
	private Graph graph;
	
	public BucketPriorityQueue (Graph graph, int maxBucket) {
		// Creates and owns the key map; keys must lie in 0..maxBucket, so maxBucket 5 gives six
		// buckets.
		init(graph, graph.createNodeMap(), maxBucket);
		ownsIndexer = true;
	}

	public BucketPriorityQueue (Graph graph, DataMap2 distMap) {
		indexer = graph.createNodeMap();
		int maxDist = 0;
		
		// find the largest distance
		Segment nodes = graph.nodes();
		while (nodes.hasNext()) {
			maxDist = Math.max(distMap.getInt(nodes.getHead()),maxDist);
			nodes.next();
		}
		init(graph, indexer, maxDist);
		
		Segment nodes2 = this.graph.nodes();

		// iterate again and insert every node with its distance
		while (nodes2.hasNext()) {
			insert(nodes2.getHead(),distMap.getInt(nodes2.getHead()));
			nodes2.next();
		}	
		ownsIndexer = true;
	}
	
	// construct a new BucketPriorityQueue to sort nodes from graph
	// remember the indexer (= distances) for each node 
	public BucketPriorityQueue (Graph graph, AttributeAccessor indexer, int maxBucket) {
		init(graph,indexer,maxBucket);
		ownsIndexer = false;
	}
	
	private void init(Graph graph, AttributeAccessor indexer, int maxBucket) {
		this.graph = graph;
		this.indexer = indexer;
		buckets = new DoublyLinkedList[maxBucket + 1];
		minNode = null;
		elements = new DoublyLinkedList();
		records = new BucketRecord[graph.nodeCapacity()];
		int ii = 0;
		DoublyLinkedList dummy = new DoublyLinkedList();
		Segment nodes = graph.nodes();
		
		while (nodes.hasNext()) {
			records[ii] = new BucketRecord(nodes.getHead(),dummy);
			ii++;
			nodes.next();
		}
	}

	// removes all nodes from the queue
	public void clear() {
		Cursor queue = elements.cursor();
		while (queue.hasNext()) {
			Node elem = (Node) queue.current();
			// Empties the whole bucket of each element, so a bucket holding several elements is
			// cleared more than once.
			buckets[indexer.getInt(elem)].clear();
			records[elem.index()].active = false;
			queue.next();
		}
		elements.clear();
		minNode = null;
	}
	
	public boolean isEmpty() {
		return (elements.size() == 0);
	}
	
	public boolean contains(Node node) {
		return records[node.index()].active;
	}
	
	public void insert(Node node, int key) { 
		int nodeIndex = node.index();
		indexer.setInt(node, key);
		records[nodeIndex].active = true;
		bucketAt(key).linkLast(records[nodeIndex].incoming);
		elements.linkLast(records[nodeIndex].outgoing);
		// A null minNode marks an empty queue, so the first insert resets minBucket whatever stale
		// value it holds.
		if (minNode == null || key < minBucket) {
			minNode = node;
			minBucket = key;
		}
	}
	
	public void remove(Node node) {
		int nodeIndex = node.index();
		records[nodeIndex].active = false;
		buckets[indexer.getInt(node)].unlink(records[nodeIndex].incoming);
		elements.unlink(records[nodeIndex].outgoing);
		if (elements.size() > 0) {
			// Skips null and empty buckets: with minBucket 2, buckets[2] now empty and buckets[3]
			// null, the scan stops at a filled buckets[4].
			while ((minBucket) < buckets.length && (buckets[minBucket] == null || buckets[minBucket].size() <= 0))
				{ minBucket++ ; }
			minNode = (Node)buckets[minBucket].getFirst();
			if (!records[minNode.index()].active) throw new RuntimeException ("Consistency check failed: Tried to make " + minNode +
			     " with " + minBucket + " to new minimal node which is not part of the actual list !");
		} else {
			minNode = null;
		}
	}
	
	public Node peek() {
		return minNode;
	}
	
	public void decreaseKey(Node node, int key) {
		// Reads the old bucket before setInt overwrites the stored key; otherwise the cell would
		// be unlinked from the wrong list.
		DoublyLinkedList b2 = buckets[indexer.getInt(node)];
		ListCell in = records[node.index()].incoming;
		b2.unlink(in);
		bucketAt(key).linkLast(in);
		indexer.setInt(node,key);
		if (key < minBucket) {
			minNode = node;
			minBucket = key;
		}
	}
	
	public void increaseKey (Node node, int key) {
		int bucket = indexer.getInt(node);
		DoublyLinkedList b2 = buckets[bucket];
		ListCell in = records[node.index()].incoming;
		b2.unlink(in);
		bucketAt(key).linkLast(in);
		indexer.setInt(node,key);
		// A raised key can change the minimum only when the moved node was the minimum; the scan
		// starts at its old bucket and at worst reaches the node's new bucket.
		if (node == minNode) {
			// skip empty and not yet created buckets
			while (b2 == null || b2.isEmpty()) b2 = buckets[++bucket];
			minNode = (Node)b2.getFirst();
			minBucket = bucket;
		}
	}
	
	public void updateKey(Node node, int key) {
		int oldKey = getKey(node);
		// Equal keys leave the queue untouched.
		if (key < oldKey) decreaseKey(node,key);
		else if (key > oldKey) increaseKey(node,key);
	}
	
	public Node poll() {
		Node node = minNode;
		remove(node);
		return node;
	}
	
	public int getKey(Node node) {
		return indexer.getInt(node);
	}
	
	public void dispose() {
		if (ownsIndexer) graph.disposeNodeMap(indexer);
	}
	
	protected DoublyLinkedList bucketAt(int i) {
		// Buckets are created lazily, so unused key values cost only a null slot.
		if (buckets[i] == null) buckets[i] = new DoublyLinkedList();
		return buckets[i];
	}
	
	static class BucketRecord {
		ListCell incoming = null;
		ListCell outgoing = null;
		boolean active;
		
		/**
		 * Adding the node twice to the scratch list and unlinking both cells yields two cells that
		 * hold the node but belong to no list, ready for linkLast.
		 */
		BucketRecord(Node node, DoublyLinkedList dummy) {
			outgoing = dummy.addLast(node);
			incoming = dummy.addLast(node);
			dummy.unlink(outgoing);
			dummy.unlink(incoming);
			dummy.clear();
		}
	}
}
