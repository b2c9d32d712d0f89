/*
 * BitSet subclass whose search, count and range operations loop bit by bit up to size().
 */
package app.edge.sampling;

import java.util.BitSet;

class ExtendedBitSet extends BitSet {
  public ExtendedBitSet() {
    super();
  }

  public ExtendedBitSet(int size) {
    super(size);
  }

  public int nextSetBit(int index) {
    // Returns -1 when no bit is set from index up to size(), including when index is at or beyond
    // size().
    for(int i=index, l=this.size(); i<l; i++) {
      if(get(i)) {
        return i;
      }
    }
    return -1;
  }

  public int cardinality() {
    int res = 0;
    for(int i=0, l=this.size(); i<l; i++) {
      if(get(i))
        res++;
    }
    return res;
  }
  
  public void clear(int startIndex, int endIndex) {
    for(int i=startIndex;i<endIndex;i++) clear(i);
  }

  public void set(int startIndex, int endIndex) {
    for(int i=startIndex;i<endIndex;i++) set(i);
  }
}
