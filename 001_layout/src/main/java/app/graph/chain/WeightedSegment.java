package app.graph.chain;

/** A connection carrying an integer weight. */
public class WeightedSegment extends Connection {

    /** Stores the edge weight. */
    int weight;

    /**
     * Any int is stored as given, including zero and negative weights.
     */
    public WeightedSegment(OrderedElement left, OrderedElement right, int weight) {
        super(left, right);
        this.weight = weight;
    }

    /** Returns the weight of the edge. */
    int getWeight() {
        return weight;
    }

    /** Resets the weight of the edge. */
    void setWeight(int weight) {
    this.weight=weight;
    }

    /**
     * Always true for this type, and isBridge is always false.
     */
    boolean isWeighted() {
        return true;
    }

    boolean isBridge() {
        return false;
    }
}
