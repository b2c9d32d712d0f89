/*
 * Pairs a non-null value with layout numbers and an enabled flag, and orders keys by their values,
 * through the comparator when set and natural order otherwise. Position, offset and index have
 * package-private setters, so only this package assigns them.
 */
package layout.hierarchic.sequencing;

import java.util.Comparator;

/**
 * Wraps a value that is compared by a comparator, if one is set, or else by its natural order.
 */
public class SortableKey implements Comparable {
  private Object value;
  private Comparator comparator;
  private double minWidth;
  private double maxWidth;
  private double minHeight;
  private double offset;
  /**
   * -1 until setIndex is called.
   */
  private int index = -1;
  private double position;
  private double ratio;
  private boolean enabled = true;

  public SortableKey(Comparable value) {
    if (value == null) throw new NullPointerException();
    this.value = value;
    this.comparator = null;
  }

  public SortableKey(Object value, Comparator comparator) {
    if (value == null) throw new NullPointerException();
    // Without a comparator the value must be Comparable; this case throws NullPointerException,
    // not IllegalArgumentException.
    if (!(value instanceof Comparable) && comparator == null) throw new NullPointerException();
    this.value = value;
    this.comparator = comparator;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setValue(Object value) {
    // Once a comparator is set any value passes, since setComparator refuses null and the
    // natural-order path cannot return.
    if (getComparator() == null && !(value instanceof Comparable)) {
      throw new IllegalArgumentException("Object must be Comparable if no comparator is set!");
    }
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  /**
   * Sets the ratio, which must lie between 0 and 1.
   */
  public void setRatio(double value) {
    // Both 0 and 1 are accepted.
    if (value < 0 || value > 1) throw new IllegalArgumentException();
    ratio = value;
  }

  public double getRatio() {
    return ratio;
  }

  public void setComparator(Comparator comparator) {
    if (comparator == null) throw new NullPointerException();
    this.comparator = comparator;
  }

  public Comparator getComparator() {
    return comparator;
  }

  public double getMinWidth() {
    return minWidth;
  }

  public void setMinWidth(double wantedWidth) {
    if (wantedWidth < 0) throw new IllegalArgumentException();
    this.minWidth = wantedWidth;
  }

  public double getMaxWidth() {
    return maxWidth;
  }

  public double getMinHeight() {
    return minHeight;
  }

  public void setMaxWidth(double maxWidth) {
    if (maxWidth < 0) throw new IllegalArgumentException();
    this.maxWidth = maxWidth;
  }

  public void setMinHeight(double minHeight) {
    if (minHeight < 0) throw new IllegalArgumentException();
    this.minHeight = minHeight;
  }

  void setPosition(double v) {
    this.position = v;
  }

  public double getPosition() {
    return position;
  }

  void setOffset(double v) {
    this.offset = v;
  }

  public double getOffset() {
    return offset;
  }

  void setIndex(int v) {
    this.index = v;
  }

  public int getIndex() {
    return index;
  }

  /**
   * Only this key's comparator is consulted, not the other's; a non-SortableKey argument fails the
   * cast with ClassCastException.
   */
  public int compareTo(Object o) {
    SortableKey other = (SortableKey) o;
    Comparator cmp = getComparator();
    if (cmp == null) {
      // The other value goes to this value's compareTo, so both must be mutually comparable.
      return ((Comparable) getValue()).compareTo(other.getValue());
    } else {
      return cmp.compare(getValue(), other.getValue());
    }
  }
}
