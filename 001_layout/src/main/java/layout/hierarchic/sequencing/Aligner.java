/*
 * Places the groups of one EntrySet into another at an offset chosen by an alignment code,
 * creating any output groups that are missing. applyRoute turns the code into an offset and a
 * node-order flag. alignLayers then maps input group i to output group i + offset. It either adds
 * each group's nodes with addNode or moves them in front of the nodes already in the target group.
 */
package layout.hierarchic.sequencing;

import app.core.DoublyLinkedList;
import app.core.ListCell;
import app.core.Node;
import app.labellayout.LayoutGraph;

/**
 * Simple alignment of layers
 *
 */
public class Aligner implements RouteApplier
{
    private static final byte NONE = 0;

    private static final byte BOTTOM_FLAG = 1;

    private static final byte SIDE_MASK = 3;

    private static final byte TOP_FLAG = 2;

    private static final byte LEFT_FLAG = 8;

    private static final byte RIGHT_FLAG = 16;

    private static final byte ROW_FLAG = 32;

    private static final byte CENTER_FLAG = 64;

    private static final byte DIRECTION_MASK = 3;

    private static final byte ALL_FLAGS = 120;

    public static final byte ALIGN_TOP = 0;

    public static final byte ALIGN_BOTTOM = 1;

    public static final byte ALIGN_CENTER = 18;

    public static final byte ALIGN_END = 34;

    public static final byte ALIGN_JUSTIFY = 66;

    public static final byte ALIGN_MIDDLE = 19;

    public static final byte ALIGN_START = 35;

    public static final byte ALIGN_FILL = 67;

    private byte alignment;

    public Aligner()
    {
        this(ALIGN_CENTER);
    }

    public Aligner(byte align)
    {
        this.alignment = align;
    }

    public byte getAlignment()
    {
        return alignment;
    }

    public void setAlignment(byte alignment)
    {
        this.alignment = alignment;
    }

    public void applyRoute(LayoutGraph layoutGraph, LayoutDataProvider dat, EntrySet input, EntrySet output)
    {
        // True for 19, 35 and 67 (MIDDLE, START, FILL), whose low two bits are both set. For 18,
        // 34 and 66 the low bits are 2, so those codes add nodes with addNode.
        boolean align = (getAlignment() & SIDE_MASK) == SIDE_MASK;

        switch (getAlignment())
        {
            case ALIGN_BOTTOM:
            {
                // An offset of -n makes alignLayers first add n groups at index 0, after which the
                // offset counts as 0. Input group i then lands in output group i.
                alignLayers(input, output, -input.getSize(), true);
                break;
            }

            case ALIGN_CENTER:
            case ALIGN_MIDDLE:
            {
                alignLayers(input, output, 0, !align);
                break;
            }

            case ALIGN_END:
            case ALIGN_START:
            {
                // Example: 5 output groups and 2 input groups give offset 3, so the input fills
                // output groups 3 and 4. With more input than output the offset is negative and
                // groups are added at index 0.
                alignLayers(input, output,
                            output.getSize() - input.getSize(), !align);
                break;
            }

            case ALIGN_JUSTIFY:
            case ALIGN_FILL:
            {
                // Integer division truncates toward zero: (5 - 2) / 2 = 1, while (1 - 4) / 2 = -1,
                // which adds one group at index 0.
                alignLayers(input, output,
                            (output.getSize() - input.getSize()) / 2, !align);
                break;
            }

            default:
            {
                // ALIGN_TOP and any unlisted code land here. The offset equals the current output
                // size, so every input group goes into a newly added group after the existing
                // ones.
                alignLayers(input, output, output.getSize(), true);
                break;
            }
        }
    }

    private void alignLayers(EntrySet input, EntrySet output, int offset, boolean alignopp)
    {
        // Raises a negative offset to 0, adding one group at index 0 per step with the start of
        // input group i.
        for (int i = 0; offset < 0; ++offset, ++i)
        {
            output.addGroup(input.getEntry(i).getStart(), 0);
        }

        for (int i = 0; i < input.getSize(); ++i)
        {
            Group group = input.getEntry(i);

            // Grows the output until index i + offset exists; new groups take the start of the
            // current input group.
            while (output.getSize() <= i + offset)
            {
                output.addGroup(group.getStart(), output.getSize());
            }

            Group nuGroup = output.getEntry(i + offset);

            if (alignopp)
            {
                for (ListCell cl = group.getNodes().firstNode();
                     cl != null;
                     cl = cl.next())
                {
                    nuGroup.addNode((Node) cl.getData());
                }
            }
            else
            {
                // Walking the input from its last node backward and moving each just-added cell to
                // the front leaves the input nodes at the head of nuGroup in their original order.
                // This relies on addNode placing the node last in nuGroup's list.
                DoublyLinkedList list = nuGroup.getNodes();
                for (ListCell cl = group.getNodes().lastNode();
                     cl != null;
                     cl = cl.prev())
                {
                    nuGroup.addNode((Node) cl.getData());

                    ListCell cell = list.lastNode();
                    list.unlink(cell);
                    list.linkFirst(cell);
                }
            }
        }
    }
}
