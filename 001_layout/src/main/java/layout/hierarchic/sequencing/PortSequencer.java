/*
 * Orders the nodes within layers by their path-context keys. computeRanks has to run first. It
 * sorts every key found on layer nodes, gives each key a dense index with equal keys sharing one,
 * and keeps the distinct keys for rankAt. reorderEdges then looks in each layer for a keyed node
 * whose index is lower than an earlier keyed node's. Only such layers get sorted by index, and
 * each keyless node stays directly behind the keyed node before it.
 */
package layout.hierarchic.sequencing;

import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class PortSequencer {

    private boolean initialized = false;
    private SortableKey[] ranks = null;

    public PortSequencer() {
    }

    public void reorderEdges(LayoutGraph graph, EntrySet entries,
                             LayoutDataProvider edgeInfo) {
        // Does nothing until computeRanks has found at least one key.
        if (!initialized) return;

        final int[] values = new int[graph.nodeCount()];
        Comparator courier = new Comparator() {
            public int compare(Object a, Object b) {
                return values[((Node) a).getIndex()] -
                        values[((Node) b).getIndex()];
            }
        };

        Segment entities = graph.nodes();
        while (entities.hasNext()) {
            Node node = entities.getHead();
            SortableKey pathContext =
                    edgeInfo.getEdgeStyle(node).getPathContext();
            if (pathContext != null) {
                values[node.getIndex()] = pathContext.getIndex();
            } else {
                // -1 marks a node without a path context. Such a node never counts as out of order
                // in the scan below, which checks each keyed node against the keyed node before it.
                values[node.getIndex()] = -1;
            }
            entities.advance();
        }

        Node[] queue = null;

        for (int i = 0; i < entries.getSize(); i++) {
            Group layer = entries.getEntry(i);
            // The scan compares each node with its successor and stops at the last node, so next()
            // is never null; an empty layer has null first and last cells and stops at once.
            ListCell marker = layer.getNodes().lastNode();
            ListCell disturberPtr = null;
            int seen = -1;

            for (ListCell cursor = layer.getNodes().firstNode();; ) {
                if (cursor == marker) {
                    // end reached, no disorder found
                    break;
                }

                int first = ((Node) cursor.getValue()).getIndex();
                int last = ((Node) cursor.next().getValue()).getIndex();

                // seen keeps the index of the latest keyed node, and keyless nodes do not reset
                // it. Example: indices 3, -1, 1 report disorder at the pair (-1, 1) because 3 > 1.
                if (values[first] >= 0) {
                    seen = values[first];
                }
                if (values[last] >= 0 && seen > values[last]) {
                    // detected disorder.
                    disturberPtr = cursor;
                    break;
                }

                cursor = cursor.next();
                if (cursor == marker) {
                    // end reached, no disorder found
                    break;
                }
            }

            if (disturberPtr == null) continue;

            int ref = -1;
            // The buffer is shared by all layers and grown only when a layer is larger.
            if (queue == null || queue.length < layer.getNodes().size()) {
                queue = new Node[layer.getNodes().size()];
            }

            int mask = 0;
            ListCell ptr = layer.getNodes().firstNode();
            while (ptr != null) {
                int ix = values[((Node) ptr.getValue()).getIndex()];
                // A keyless node takes the index of the nearest keyed node before it, or -1 at the
                // start of the layer. Example: 2, -1, 0 becomes 2, 2, 0 and sorts to 0, 2, 2.
                // Arrays.sort on objects is stable, so the keyless node stays right behind its
                // keyed node.
                if (ix < 0) {
                    values[((Node) ptr.getValue()).getIndex()] = ref;
                } else {
                    ref = ix;
                }
                queue[mask] = (Node) ptr.getValue();
                ptr = ptr.next();
                mask++;
            }

            Arrays.sort(queue, 0, mask, courier);

            mask = 0;
            ptr = layer.getNodes().firstNode();
            while (ptr != null) {
                // Writes the sorted nodes back into the existing list cells in order.
                ptr.setValue(queue[mask]);
                ptr = ptr.next();
                mask++;
            }

            layer.setNodes(layer.getNodes());
        }
    }

    public void computeRanks(LayoutGraph graph, EntrySet entries,
                             LayoutDataProvider edgeInfo) {
        List indices = new ArrayList();
        for (int i = 0; i < entries.getSize(); i++) {
            Group layer = entries.getEntry(i);
            for (ListCell cursor = layer.getNodes().firstNode(); cursor != null;
                 cursor = cursor.next()) {
                Node target = (Node) cursor.getValue();
                SortableKey pathContext =
                        edgeInfo.getEdgeStyle(target).getPathContext();
                if (pathContext == null) continue;

                indices.add(pathContext);
            }
        }

        if (indices.size() > 0) {
            SortableKey[] keys = new SortableKey[indices.size()];

            initialized = true;

            Collections.sort(indices);

            int rank = 0;
            SortableKey last = (SortableKey) indices.get(0);
            keys[rank] = last;
            last.setIndex(rank);

            for (int i = 1; i < indices.size(); i++) {
                SortableKey cur = (SortableKey) indices.get(i);
                // A rank advances only when a key compares greater than the one before. Example:
                // keys a, a, b get indices 0, 0, 1, and ranks holds a and b.
                if (cur.compareTo(last) > 0) {
                    rank++;
                    keys[rank] = cur;
                }
                cur.setIndex(rank);
                last = cur;
            }

            // Trimmed to the distinct keys.
            ranks = new SortableKey[rank + 1];
            System.arraycopy(keys, 0, ranks, 0, ranks.length);
        }
    }

    /**
     * Returns null for an index out of range or when computeRanks has found no key.
     */
    SortableKey rankAt(int i) {
        return ranks == null || i < 0 || i >= ranks.length ? null : ranks[i];
    }
}
