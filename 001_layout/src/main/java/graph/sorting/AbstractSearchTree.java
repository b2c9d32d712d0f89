package graph.sorting;

import java.util.Comparator;

import app.core.Cursor;
import app.core.DoublyLinkedList;

/**
 * An abstract base type for binary search trees.
 */
abstract class AbstractSearchTree {
	
	/**
	 * All ordering comes from this comparator. Two values it rates as zero are treated as the same
	 * element by search and contains.
	 */
	private Comparator comparator;
	protected TreeNode root;
	protected int size;

	/**
	 * Constructor for AbstractSearchTree.
	 */
	public AbstractSearchTree(Comparator comparator) {
		super();
		this.comparator = comparator;
	}

	/**
	 * @return the root node of the tree.
	 */
	public TreeNode getRoot() {
		return root;
	}

	/**
	 * clears the actual tree root.
	 */
	public void clearRoot() {
		root = null;
		size = 0;
	}
	
	/**
	 * Checks, if this tree is empty.
	 * @return true if the tree is empty
	 */
	public boolean isEmpty() {
		// Emptiness is judged from the root, not from the size counter.
		return root == null;
	}

	/**
	 * Returns, but does not remove, the minimum element
	 * from the tree.
	 * @return the minimum element of the tree.
	 * Returns null if the tree is empty.
	 */
	public Object getMin() {
		if (!isEmpty()) return this.minNode(root).key;
		return null; 
	}

	/**
	 * Removes and returns the current minimum element from the tree.
	 * @return the current minimum element in the tree.
	 * Returns null if the tree is empty.
	 */
	public Object removeMin() {
		if (! isEmpty()) {
			// The minimum is removed by value, so the subclass's remove searches for it again.
			Object value = minNode(root).key;
			remove(value);
			return value;
		} 
		return null;
	}

	/**
	 * Checks, if an object is in the tree.
	 * @param key the object to check for
	 * @return true if the object is present
	 */
	public boolean contains(Object key) {
		return findNode(key) != null;
	}

	/**
	 * Returns the number of objects in this tree.
	 * @return number of elements in the tree.
	 */
	public int size() {
		return this.size;
	}

	// ============================ Abstract Methods ===============================
	
	/**
	 * Inserts an object into the tree.
	 * @param key an object to be inserted
	 */
	public abstract void insert(Object key);

	/**
	 * Removes an object from the tree.
	 * @param key an object to be removed
	 */
	public abstract void remove(Object key);

	
	// ============================ Helper Methods =================================	
	
	/**
	 * Compares two objects according to the comparator
	 * which has been supplied to the constructor.
	 * @param a an arbitrary object
	 * @param b an arbitrary object
	 * @return a negative value, zero, or a positive value
	 * according to the object order.
	 */
	protected int compare(Object a, Object b){
		return comparator.compare(a, b);
	}

	/**
	 * Searches for a specific node in the search tree.
	 * @param key a key to be found in the tree.
	 * @return the node where the key can be found,
	 * null if the key is not contained in the tree
	 */
	protected TreeNode findNode(Object key) {
		TreeNode actNode = root;
		while (actNode != null) {
			// Smaller keys go left and larger keys go right. A comparison of zero is a match.
			if (compare(key,actNode.key) < 0) {
				actNode = actNode.left;
			} else {
				if (compare(key,actNode.key) > 0) actNode = actNode.right;
				else return actNode;
			}
		}
		// Reaching null means the key is not in the tree.
		return actNode;
	}

	// ============================ Node Operations =================================
	
	/**
	 * Swaps the values between two tree nodes, which
	 * resembles a new order in the trees elements.
	 * @param source the source node
	 * @param target the targed node
	 */
	protected static void swapValues(TreeNode source, TreeNode target) {
		// Only values move between nodes. Links stay unchanged, so a caller holding a node
		// afterwards sees the other value.
		Object sourceValue = source.key;
		source.key = target.key;
		target.key = sourceValue;
	}

	/**
	 * finds the most left node in the tree
	 * containing the smallest value.
	 * @return the most left node in a binary tree.
	 */
	protected TreeNode minNode(TreeNode pNode) {
		while (pNode.left != null) { pNode = pNode.left; }
		return pNode;
	}

	/**
	 * Returns the in-order successor of the given node,
	 * or null if there is none.
	 */
	protected TreeNode successor(TreeNode node) {
		// With a right subtree, the successor is that subtree's leftmost node.
		if (node.right != null) return minNode(node.right);
		else {
			// find next superior
			TreeNode parent = node.parent;
			// Climbs until arriving from a left child. If the root is passed, the node held the
			// largest value and null is returned.
			while (parent != null && node == parent.right) {
				node = parent;
				parent = parent.parent;
			}
			return parent;
		}
	}
	
	
	// ===============================================================================
	
	
	public Cursor nodeIterator() {
		// Iterates a list built at call time, so later changes to the tree are not reflected.
		return toList().cursor();
	}
	
	/**
	 * Creates a sorted linear list from this tree
	 */
	public DoublyLinkedList toList() {
		DoublyLinkedList list = new DoublyLinkedList();
		if (this.getRoot() != null) collect(this.getRoot(),list);
		return list;
	}
	
	private void collect(TreeNode node, DoublyLinkedList across) {
		// In-order traversal (left, node, right) yields the values in ascending comparator order.
		// Recursion depth equals the tree height.
		if (node.getLeft() != null) collect(node.getLeft(),across);
		across.add(node.key);
		if (node.getRight() != null) collect(node.getRight(),across);
	}

}
