/*
 * Holds one corner between two node groups: its convex or concave type, an edge direction and an
 * index, all set at construction, with only the type changeable later. Two flags, marked and
 * visited, start false and are set by callers through their setters; nothing in this class reads
 * them.
 */
package app.geometry;

import app.layout.split.EdgeDirection;

/**
 * Ecke.
 *  
 */
public class Corner {
  
  public static final int TYPE_CONVEX  = 0;
  public static final int TYPE_CONCAVE = 1;
  public static final int DIR_FORWARD  = 0;
  public static final int DIR_BACKWARD = 1;
  public static final int DIR_NONE     = 2;
  
  //-- Kontruktions-Parameter:
  //--
  private NodeGroup first;
  private NodeGroup second;
  private int type;
  private EdgeDirection direction;
  private int index;
  
  
  /** Wurde diese Ecke ueberflueffig? */
  private boolean marked = false;
  /** Wurde diese Ecke in einer Zerlegung betrachtet? */
  private boolean visited = false;
  
  
  /**
   * Konstruktor.
   *  
   */
  public Corner(NodeGroup nodeA, NodeGroup nodeB,
                int type, EdgeDirection direction,
                int index){
    this.first = nodeA;
    this.second = nodeB;
    this.type = type;
    this.direction = direction;
    this.index = index;
  }
  
  
  /**
   * No range check, so values other than the two type constants are stored as given.
   */
  public void setType(int t) { type = t; }
  
  public int getIndex() { return index; }
  
  public int getType() { return type; }
  
  public EdgeDirection getDirection() { return direction; }
  
  public NodeGroup getFirst()  { return first; }  
  
  public NodeGroup getSecond()  { return second; }
  
  public boolean isMarked() { return marked; }
  
  public void setMarked(boolean set) { marked = set; }
  
  public boolean isVisited() { return visited; }
  
  public void setVisited(boolean set) { visited = set; }
  
  
  public String toString(){
    // Any type other than TYPE_CONCAVE, including out-of-range values, prints as KONVEX.
    String type_name = (type==Corner.TYPE_CONCAVE) 
                       ? "KONKAVE" 
                       : "KONVEX";
    return "type="+type_name+" dir="+direction;
  }
}
