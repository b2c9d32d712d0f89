/*
 * Indexed collection of Group entries offering a size, lookup by position, lookup by a byte key
 * and an int state, a state setter and a copy. Every default method just forwards to getSize,
 * getEntry or findEntry.
 */
package layout.hierarchic.sequencing;

public interface EntrySet {
    int getSize();

    Group getEntry(int index);

    Group findEntry(byte group, int state);

    void setState(int flag);

    EntrySet copy();
    default int size() { return getSize(); }
    default int layerCount() { return getSize(); }
    default Group getGroup(int index) { return getEntry(index); }
    default Group getLayer(int index) { return getEntry(index); }
    default Group getNodeAt(byte group, int state) { return findEntry(group, state); }
    default Group addGroup(byte group, int state) { return findEntry(group, state); }
}
