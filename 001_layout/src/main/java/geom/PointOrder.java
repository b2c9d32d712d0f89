package geom;

import java.util.Comparator;

/**
 * Compares two Segments.
 */
class PointOrder implements Comparator { 

    public static final boolean ASCENDING = true;
    public static final boolean DESCENDING = false;
    private boolean ascending;

    /**
     * Constructor using whether to sort ascending or descending.
     */
    public PointOrder(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * Compares two Segments.
     */
    public int compare(Object o1, Object o2) {
        double x1 = ((Relaxation.Interval)o1).high;
        double x2 = ((Relaxation.Interval)o2).high;;
        double y1 = ((Relaxation.Interval)o1).low;
        double y2 = ((Relaxation.Interval)o2).low;;
        int i1 = ((Relaxation.Interval)o1).tag;
        int i2 = ((Relaxation.Interval)o2).tag;
        // Ascending mode looks only at y and descending mode only at x. The index breaks ties, so
        // two Segments compare equal only when they share that coordinate and the same index.
        if (ascending) {

            // lowest
            if (y1 < y2) {
                return -1;
            }
            else if (y1 > y2) {
                return 1;
            }
            // ones with the same y, sort by index
            else if (i1 < i2) {
                return -1;
            }
            else if (i1 > i2) {
                return 1;
            }
            else {
                return 0;
            }
        }
        else {

            // rightmost
            if (x1 > x2) {
                return -1;
            }
            else if (x1 < x2) {
                return 1;
            }
            // ones with the same x, sort backwards based on index value
            else if (i1 < i2) {
                return 1;
            }
            else if (i1 > i2) {
                return -1;
            }
            else {
                return 0;
            }
        }
    }
}
