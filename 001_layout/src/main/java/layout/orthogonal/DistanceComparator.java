/*
 * Orders edge segments by how far their centers lie from a reference point that can be replaced.
 */
package layout.orthogonal;

import java.util.Comparator;

import geom.Point;

/**
 *  Orders edge segments by their distance to a reference point,
 *  measured along x for vertical segments and along y otherwise.
 *  Null segments come first.
 */
class DistanceComparator implements Comparator {
    private Point reference;
    
    public DistanceComparator(Point reference) { 
        this.reference = reference;
    }
    
    
    /**
     * Lets one comparator be reused against a new point between sorts.
     */
    public void setReference(Point reference) { 
        this.reference = reference;
    }
    
    public int compare(Object o1, Object o2) { 
        EdgeSegment edge1 = (EdgeSegment)o1;
        EdgeSegment edge2 = (EdgeSegment)o2;
        
        // A null first argument sorts before the second without looking at it, and a null second
        // argument sorts after the first.
        if (edge1 == null) { 
            return -1;
        }

        if (edge2 == null) { 
            return 1;
        }
            
        double dist1 = 0;
        // A vertical segment is measured by x alone, e.g. center x 30 against reference x 10 gives
        // 20, whatever its y.
        if (edge1.isVertical()) {
            dist1 = Math.abs(edge1.getCenterX() - reference.x);
        }
        else {
            dist1 = Math.abs(edge1.getCenterY() - reference.y);
        }
        double dist2 = 0;
        if (edge2.isVertical()) {
            dist2 = Math.abs(edge2.getCenterX() - reference.x);
        }
        else {
            dist2 = Math.abs(edge2.getCenterY() - reference.y);
        }
        
        if (dist1 < dist2) { 
            return -1;
        }
        else {
            if (dist1 > dist2) { 
                return 1;
            }
            else { 
                return 0;
            }
        }
    }
}
