/*
 * A doubly linked list that carries one numeric weight for the whole list.
 */
package layout.hierarchic.sequencing;

import app.core.DoublyLinkedList;

class WeightedEdgeList extends DoublyLinkedList {
    double weight;
}
