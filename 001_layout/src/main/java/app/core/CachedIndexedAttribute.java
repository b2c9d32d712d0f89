/*
 * Reads and writes one slot, at a fixed index, in the data array of a ListNode passed as the key,
 * boxing primitive values on write and unboxing them on read. Setters store directly when the
 * array reaches the index; otherwise they call the handler's expand with the array's current
 * length and the handler's expansion value, then call themselves again. Getters report null,
 * false, 0 or 0.0 for a slot beyond the array or one holding null. Small ints reuse the Integer
 * objects built by IndexedAttribute.
 */
package app.core;

/**
 * Helper wrapper for simple data elements which implements
 * the AttributeAccessor interface.
 */
final class CachedIndexedAttribute implements AttributeAccessor {
    boolean frozen = false;
    /**
     * Position of this attribute's slot in each ListNode data array it reads or writes.
     */
    int index;
    String name;

    /**
     * Grows a node's data array on demand; its expansion field is passed on each expand call.
     */
    DataExpander handler;
    /**
     * Same array objects as IndexedAttribute's caches, so both classes store identical Integer
     * instances for small values.
     */
    static final Integer[] positiveCache = IndexedAttribute.positiveCache;
    static final Integer[] negativeCache = IndexedAttribute.negativeCache;

    CachedIndexedAttribute(int index, String name, DataExpander handler) {
        this.index = index;
        this.name = name;
        this.handler = handler;
    }

    public void set(Object key, Object value) {
        try {
            // A slot exists only when the array length exceeds the index, for example length 4
            // covers indexes 0 to 3.
            if (((ListNode) key).data.length > index) {
                ((ListNode) key).data[index] = value;
            } else {
                // The retry ends only once expand has left the array longer than index; each pass
                // repeats the length check.
                handler.expand(((ListNode) key), ((ListNode) key).data.length,
                               handler.expansion);
                set(key, value);
            }
        } catch (IndexOutOfBoundsException e) {
            // An out-of-range write that gets past the length check takes the same
            // expand-and-retry path.
            handler.expand(((ListNode) key), ((ListNode) key).data.length,
                           handler.expansion);
            set(key, value);
        }
    }

    public Object get(Object key) {
        try {
            // Reading a slot beyond the array does not grow it; the absent value reads as null.
            if (! (((ListNode) key).data.length > index)) {
                return null;
            }
            return ((ListNode) key).data[index];
        } catch (IndexOutOfBoundsException e) {
            // Unlike the typed getters, this path expands but does not retry, so it falls through
            // to return null.
            handler.expand(((ListNode) key), ((ListNode) key).data.length,
                           handler.expansion);
        }
        return null;
    }

    public void setBoolean(Object key, boolean v) {
        try {
            if (((ListNode) key).data.length > index) {
                ((ListNode) key).data[index] = v ? Boolean.TRUE : Boolean.FALSE;
            } else {
                handler.expand((ListNode) key, ((ListNode) key).data.length,
                               handler.expansion);
                setBoolean(key, v);
            }
        } catch (IndexOutOfBoundsException e) {
            handler.expand((ListNode) key, ((ListNode) key).data.length,
                           handler.expansion);
            setBoolean(key, v);
        }
    }

    public boolean getBoolean(Object key) {
        try {
            if (! (((ListNode) key).data.length > index)) {
                return false;
            }
            Object v = ((ListNode) key).data[index];
            // A non-null slot must hold a Boolean here, else the cast fails.
            return v == null ? false : ((Boolean) v).booleanValue();
        } catch (IndexOutOfBoundsException e) {
            handler.expand(((ListNode) key), ((ListNode) key).data.length,
                           handler.expansion);
            return getBoolean(key);
        }
    }

    public void setInt(Object key, int v) {
        try {
            if (((ListNode) key).data.length > index) {
                // Values 0 to 126 take the shared positiveCache entry, for example 5 stores
                // positiveCache[5]; 127 and above get a new Integer.
                if (v >= 0) {
                    if (v < positiveCache.length) {
                        ((ListNode) key).data[index] = positiveCache[v];
                    } else {
                        ((ListNode) key).data[index] = new Integer(v);
                    }
                } else { //v<0
                    // Values -1 to -126 index negativeCache by their magnitude, so -5 stores
                    // negativeCache[5]; -127 and below get a new Integer.
                    if (v > -negativeCache.length) {
                        ((ListNode) key).data[index] = negativeCache[ -v];
                    } else {
                        ((ListNode) key).data[index] = new Integer(v);
                    }
                }
            } else {
                handler.expand(((ListNode) key), ((ListNode) key).data.length,
                               handler.expansion);
                setInt(key, v);
            }
        } catch (IndexOutOfBoundsException e) {
            handler.expand(((ListNode) key), ((ListNode) key).data.length,
                           handler.expansion);
            setInt(key, v);
        }
    }

    public int getInt(Object key) {
        try {
            if (! (((ListNode) key).data.length > index)) {
                return 0;
            }
            Object v = ((ListNode) key).data[index];
            // Any Number is accepted, so a slot written by setDouble with 2.7 reads back as 2
            // after intValue truncation.
            return v == null ? 0 : ((Number) v).intValue();
        } catch (IndexOutOfBoundsException e) {
            handler.expand(((ListNode) key), ((ListNode) key).data.length,
                           handler.expansion);
            return getInt(key);
        }
    }

    public void setDouble(Object key, double v) {
        try {
            if (((ListNode) key).data.length > index) {
                ((ListNode) key).data[index] = new Double(v);
            } else {
                handler.expand(((ListNode) key), ((ListNode) key).data.length,
                               handler.expansion);
                setDouble(key, v);
            }
        } catch (IndexOutOfBoundsException e) {
            handler.expand(((ListNode) key), ((ListNode) key).data.length,
                           handler.expansion);
            setDouble(key, v);
        }
    }

    public double getDouble(Object key) {
        try {
            if (! (((ListNode) key).data.length > index)) {
                return 0.0;
            }
            Object v = ((ListNode) key).data[index];
            return v == null ? 0.0 : ((Number) v).doubleValue();
        } catch (IndexOutOfBoundsException e) {
            handler.expand(((ListNode) key), ((ListNode) key).data.length,
                           handler.expansion);
            return getDouble(key);
        }
    }

    public String toString() {
        return getClass() + " : " + name + " : " + index;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void freeze() {
        frozen = true;
    }
}
