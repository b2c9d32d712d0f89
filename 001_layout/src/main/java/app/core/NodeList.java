package app.core;

/**
 * Dedicated doubly linked list implementation for elements of
 * both types, nodes and edges. List iterator instances iterating
 * over this list and allowing forward and backward navigation with
 * the 'advance()' and 'retreat()' methods are returned by the method 'iterator()'.
 */
class NodeList {
    /**
     * addLast, insert, remove and clear keep head, tail and size in step. An empty list has both
     * ends null.
     */
    private ListNode head;
    private ListNode tail;

    /**
     * Get the number of elements in this list.
     * @return the number of elements.
     */
    public int getSize() {
        return size;
    }

    private int size;

    /**
     * Checks if this list is empty.
     * @return true if this list contains no elements, otherwise false.
     */
    boolean isEmpty() {
        return size == 0;
    }

    ListNode getHead() {
        return head;
    }

    ListNode getTail() {
        return tail;
    }

    ListNode nextOf(ListNode v) {
        return v.getNext();
    }

    ListNode previousOf(ListNode v) {
        return v.getPrev();
    }

    public void addLast(ListNode v) {
        // Any links v already holds are overwritten, without unlinking it from another chain.
        ++size;
        v.setPrev(tail);
        v.setNext(null);
        if (tail != null) {
            tail.setNext(v);
            tail = v;
        } else {
            head = v;
            tail = v;
        }
    }


    /**
     * Inserts a node or edge before or after another node or edge in this list.
     * If 'sibling' is null, 'v' is added to the end of this list.
     * @param v the node or edge to insert.
     * @param sibling the node or edge where 'v' should be placed.
     * @param where specifies where 'v' should be placed relative to 'sibling',
     * with 'before' indicated by the value one and 'after' indicated by any other value.
     */
    void insert(ListNode v, ListNode sibling, int where) {
        if (sibling == null) {
            addLast(v);
            return;
        }
        ListNode neighbor;
        if (where == 1) { //== before
            // The neighbour is read before sibling's link is changed. After sibling.setPrev(v),
            // getPrev() would return v.
            neighbor = sibling.getPrev();
            if (neighbor != null) {
                neighbor.setNext(v);
            } else {
                head = v;
            }
            v.setPrev(neighbor);
            v.setNext(sibling);
            sibling.setPrev(v);
        } else { // == after
            neighbor = sibling.getNext();
            if (neighbor != null) {
                neighbor.setPrev(v);
            } else {
                tail = v;
            }
            v.setNext(neighbor);
            v.setPrev(sibling);
            sibling.setNext(v);
        }
        // Size grows only on the sibling path; the null-sibling path already counted it in
        // addLast.
        ++size;
    }

    /**
     * Removes a node or edge from this list.
     * @param v the node or edge to remove.
     * @see NodeList#insert
     */
    void remove(ListNode v) {
        // Both neighbours are read before relinking. v's own prev/next links are left as they
        // were.
        final ListNode next = v.getNext();
        final ListNode prev = v.getPrev();
        // v is assumed to belong to this list, because size drops by one regardless.
        --size;
        if (next != null) {
            next.setPrev(prev);
        } else {
            tail = prev;
        }
        if (prev != null) {
            prev.setNext(next);
        } else {
            head = next;
        }
    }

    /**
     * Returns the first node or edge in this list.
     */
    ListNode getFirst() {
        return head;
    }

    /**
     * Returns the last node or edge in this list.
     */
    ListNode getLast() {
        return tail;
    }

    /**
     * Checks if a node or edge is element of this list.
     */
    boolean contains(ListNode v) {
        return indexOf(v) > -1;
    }

    /**
     * Gets the index of a node or edge in this list, starting with 0 for the first element.
     * @return -1 if 'v' is not element of this list, otherwise a non-negative integer.
     */
    int indexOf(ListNode v) {
        int position = 0;
        // Linear scan from head that compares identity, not equals. contains() pays the same cost.
        for (ListNode item = head; item != null; position++, item = item.
             getNext()) {
            if (item == v) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Returns the node or edge at a given position, starting with 0 for the first element.
     */
    ListNode getAt(int index) {
        ListNode item = head;
        // index is expected in 0..size-1. index == size yields null, and beyond that the walk
        // calls getNext on null.
        for (int i = 0; i < index; i++) {
            item = item.getNext();
        }
        return item;
    }

    /**
     * Makes this list empty.
     */
    void clear() {
        // Only the list's references are dropped. The former elements keep their prev/next links.
        head = null;
        tail = null;
        size = 0;
    }

    /**
     * Returns a new iterator over this list.
     */
    NodeIterator iterator() {
        return new NodeListIterator();
    }

    /**
     * Iterator class for edges or nodes stored in this list.
     */
    class NodeListIterator implements NodeIterator {
        private ListNode current;

        NodeListIterator() {
            current = head;
        }

        /**
         * Tests the current position, not a following one, so loops read getCurrent() before
         * advance().
         */
        public boolean hasNext() {
            return current != null;
        }

        public void advance() {
            current = current.next;
        }

        public void retreat() {
            current = current.prev;
        }

        public void resetToLast() {
            current = tail;
        }

        public void resetToFirst() {
            current = head;
        }

        public int getSize() {
            return size;
        }

        public Object getCurrent() {
            return current;
        }

        public Node asNode() {
            return (Node) current;
        }

        public Edge asEdge() {
            return (Edge) current;
        }

        public void advanceWrap() {
            // Stepping past the tail restarts at head, so a one-element list stays on its single
            // element.
            advance();
            if (!hasNext()) {
                resetToFirst();
            }
        }

        public void retreatWrap() {
            retreat();
            if (!hasNext()) {
                resetToLast();
            }
        }
    }
}
