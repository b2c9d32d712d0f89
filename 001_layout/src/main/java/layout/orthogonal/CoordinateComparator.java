/*
 * Orders edges ascending by the NumericData value that nodeMapper holds for each edge's node
 * opposite nodeKey.
 */
package layout.orthogonal;

import java.util.Comparator;

import app.core.DataMap2;
import app.core.Edge;
import app.core.Node;
import app.labellayout.orthogonal.CoordinateData.NodeData;
import app.labellayout.orthogonal.CoordinateData.NumericData;

/**
 *  Orders edges by the coordinate value stored for the node at
 *  their opposite end.
 */
class CoordinateComparator implements Comparator {
    private Node nodeKey;
    private DataMap2 nodeMapper;

    public CoordinateComparator(Node nodeKey, DataMap2 nodeMapper) { 
        this.nodeKey = nodeKey;
        this.nodeMapper = nodeMapper;
    }

    public int compare(Object o1, Object o2) { 
        Edge edge1 = (Edge)o1;
        Edge edge2 = (Edge)o2;

        Node node1 = edge1.getOpposite(nodeKey);
        Node node2 = edge2.getOpposite(nodeKey);
        
        // Each opposite node needs a NodeData entry wrapping NumericData, or the casts or
        // dereferences throw.
        NodeData data1 = (NodeData)nodeMapper.getValue(node1);
        NodeData data2 = (NodeData)nodeMapper.getValue(node2);
        
        double c1 = ((NumericData) data1.getData()).value;
        double c2 = ((NumericData) data2.getData()).value;
                        
        // Returns -1, 0 or 1 by comparison rather than subtraction; a NaN value compares equal to
        // anything.
        if (c1 < c2) { 
            return -1;
        }
        else { 
            if (c1 > c2) {
                return 1;
            }
            else { 
                return 0;
            }
        }
    }
}
