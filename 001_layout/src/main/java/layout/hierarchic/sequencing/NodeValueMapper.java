/*
 * Adapts one int store to the Ranked view that callers get through get: setRank writes through the
 * DirectionSink and getRank reads through the DataMap2. Each one-argument constructor uses a
 * single object in both roles.
 */
package layout.hierarchic.sequencing;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DirectionSink;
import app.core.DirectionSink;

/**
 * Exposes an DirectionSink and DataMap2 pair as a DataMap2 whose get returns a Ranked view of the
 * node. The scalar getters always return 0 or false.
 */
public class NodeValueMapper implements DataMap2 {

    private DataMap2 intSource;
    private DirectionSink valueSink;
    /**
     * A single MappedValue is reused, so each get call repoints the object that the previous call
     * returned.
     */
    private MappedValue cursor = new MappedValue();

    public NodeValueMapper(DirectionSink sink) {
        // The sink is cast, so it has to be a DataMap2 as well.
        this(sink, (DataMap2) sink);
    }

    public NodeValueMapper(AttributeAccessor accessor) {
        this(accessor, accessor);
    }

    public NodeValueMapper(DataMap map) {
        this(map, map);
    }

    public NodeValueMapper(DirectionSink setter, DataMap2 getter) {
        intSource = getter;
        valueSink = setter;
    }

    public int getInt(Object node) {
        return 0;
    }

    public boolean getBoolean(Object node) {
        return false;
    }

    public double getDouble(Object node) {
        return 0;
    }

    public Object get(Object node) {
        cursor.value = node;
        return cursor;
    }

    final class MappedValue implements Ranked {
        Object value;

        public void setRank(int vert) {
            if (value != null && valueSink != null)
                valueSink.setInt(value, vert);
            else
                throw new IllegalStateException();

        }

        /**
         * Reports fixed whenever a node is set and a source exists, whatever the stored value.
         */
        public boolean isFixed() {
            return value != null && intSource != null;
        }

        public int getRank() {
            if (value != null && intSource != null)
                return intSource.getInt(value);
            else
                throw new IllegalStateException();
        }
    }

}
