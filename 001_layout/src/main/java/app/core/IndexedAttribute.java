/*
 * Implements DataMap over a fixed slot of each ListNode's data array: the key is cast to ListNode
 * and the value lives at data[index]. Writes grow the array through the handler's expand call and
 * retry until the slot exists; reads never grow it on the normal path and report null, false, 0 or
 * 0.0 for a missing or null slot. The static caches built here hold shared Integer objects for
 * small ints and are reused by CachedIndexedAttribute.
 */
package app.core;

/**
 * Helper wrapper for simple data elements which implements
 * the DataMap interface.
 */
final class IndexedAttribute implements DataMap {
    int index;
    String name;
    boolean frozen = false;
    DataExpander handler;
    /**
     * positiveCache[i] holds i for 0 to 126, and negativeCache[i] holds -i, so both hold zero at
     * index 0.
     */
    final static Integer[] positiveCache = new Integer[127];
    final static Integer[] negativeCache = new Integer[127];
    static {
        // Filled once at class load, before any setInt can read the arrays.
        for (int i = positiveCache.length - 1; i >= 0; --i) {
            positiveCache[i] = new Integer(i);
        }
        for (int i = negativeCache.length - 1; i >= 0; --i) {
            negativeCache[i] = new Integer(-i);
        }
    }
    IndexedAttribute(int index, String name, DataExpander handler) {
        this.index = index;
        this.name = name;
        this.handler = handler;
    }

    public void set(Object key, Object value) {
        try {
            // Length 3 with index 3 fails this test and triggers expansion; with index 2 the value
            // is written in place.
            if (((ListNode) key).data.length > index) {
                ((ListNode) key).data[index] = value;
            } else {
                // expand receives the current length and the handler's expansion setting; the
                // recursive call rechecks the length, so it repeats until the array covers index.
                handler.expand(((ListNode) key), ((ListNode) key).data.length,
                               handler.expansion);
                set(key, value);
            }
        } catch (IndexOutOfBoundsException e) {
            // An IndexOutOfBoundsException from the store is handled the same way, by expanding
            // and retrying.
            handler.expand(((ListNode) key), ((ListNode) key).data.length,
                           handler.expansion);
            set(key, value);
        }
    }

    public Object get(Object key) {
        try {
            // Short arrays are left unchanged on read, and the missing slot yields null.
            if (! (((ListNode) key).data.length > index)) {
                return null;
            }
            return ((ListNode) key).data[index];
        } catch (IndexOutOfBoundsException e) {
            // This catch path expands but returns null instead of retrying the read.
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
            // A stored non-Boolean value raises ClassCastException, which this catch does not
            // handle.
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
                if (v >= 0) {
                    // For 0 to 126 the boxed value comes from positiveCache, so two calls with 42
                    // store the same Integer object.
                    if (v < positiveCache.length) {
                        ((ListNode) key).data[index] = positiveCache[v];
                    } else {
                        ((ListNode) key).data[index] = new Integer(v);
                    }
                } else { //v<0
                    // The bound -127 keeps -v inside negativeCache: -126 maps to
                    // negativeCache[126], while -127 falls to a new Integer.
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
            // Reads through Number, so an Integer or a Double slot both work; 3.9 stored by
            // setDouble reads as 3.
            return v == null ? 0 : ((Number) v).intValue();
        } catch (IndexOutOfBoundsException e) {
            handler.expand(((ListNode) key), ((ListNode) key).data.length,
                           handler.expansion);
            return getInt(key);
        }
    }

    public void setDouble(Object key, double v) {
        try {
            // Doubles are not cached; each call boxes a new Double.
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
            // A null slot and a slot beyond the array both give 0.0.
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
