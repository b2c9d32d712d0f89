package layout.hierarchic.sequencing;

/**
 * Entries are reached by index, with getSize as the bound, or by a group byte and a state.
 */
public interface EntrySet {
    int getSize();

    Group getEntry(int index);

    Group findEntry(byte group, int state);

    void setState(int flag);

    EntrySet copy();
}
