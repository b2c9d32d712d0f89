/*
 * Reorders the nodes of each layer with a configurable Comparator. arrange builds a
 * DoublyLinkedList from each layer's node cursor, sorts it and hands it back to the layer with
 * setNodes. The no-argument constructor leaves the comparator null.
 */
package layout.hierarchic.sequencing;

import app.core.DoublyLinkedList;
import app.labellayout.LayoutGraph;
import java.util.Comparator;

public class ComparatorLayerSorter
  implements Arranger
{
  private Comparator comparator;

  
  public ComparatorLayerSorter( ) {
    this( null );
  }
  
  
  public ComparatorLayerSorter( Comparator comp ) {
    setComparator( comp );
  }
  
  
  public Comparator getComparator( ) {
    return comparator;
  }
  
  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }
  
  public void arrange( LayoutGraph graph,
      EntrySet layers,
      LayoutDataProvider data,
      SequenceGraphOps graphOps
    ) {
    for ( int i = 0; i < layers.getSize( ); i++ ) {
      Group layer = layers.getEntry( i );
      DoublyLinkedList nodes = new DoublyLinkedList( layer.getNodes( ).cursor( ) );
      nodes.sort( comparator );
      layers.getEntry( i ).setNodes( nodes );
    }
  }
}
