package app.geometry;

import java.awt.Dimension;
import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import app.layout.split.SplitContext;
import app.util.Log;

/**
 * Size model that derives the sizes of the nodes in grid cells from their
 * dimensions and a prescribed grid size.
 **/
class GridSizer implements SizeModel {
    private SplitContext graph;
    private AttributeAccessor included;
    private AttributeAccessor innerSizes;
    private AttributeAccessor outerSizes;
    private int cellCount;
    private int gridSize;

    /** Creates a sizer with gridSize as outer size. **/
    public GridSizer(int gridSize) {
        this.gridSize = gridSize;
    }

    /** Initializes this SizeModel for a given graph. **/
    public void layout(SplitContext graph) {
        Log.debug(this, "Prescribed size model !");
        this.graph = graph;
        LayoutGraph graphBoss = (LayoutGraph)graph.getLayoutGraph();
        included = graphBoss.createAccessor();
        innerSizes = graphBoss.createAccessor();
        outerSizes = graphBoss.createAccessor();

        // Determines ideal CellCount:
        double idealCellCount = gridSize;
        // A missing inset map means an inset of 0 for every node. idealCellCount starts at
        // gridSize and only decreases, so for a positive gridSize cellCount is at least 1.
        DataMap2 leftUp = graphBoss.dataMap(CompactionKeys.LEFT_UP_INSET);

        Segment nc = graphBoss.nodes();
        while (nc.valid()) {
            Node n = nc.node();

            if (graph.isIncluded(n)) {
                included.setBool(n, true);

                int[][] portCounts = graph.getSizes(n);
                // Search for maximum in each direction:
                int max[] = new int[4];

                for (int i = 0; i < 4; i++) {
                    // Each side has three counts. If the first and third are equal, that count is
                    // used; otherwise the larger one, less one when the middle entry is 0, floored
                    // at 0. E.g. {3, 0, 5} gives 4 and {3, 1, 5} gives 5.
                    if (portCounts[i][0] == portCounts[i][2])
                        max[i] = portCounts[i][0];
                    else
                        max[i] = Math.max(0, Math.max(portCounts[i][0],
                                                      portCounts[i][2])
                                          - (1 - portCounts[i][1]));
                }

                // Calculate the maximum feasible grid size.
                int leftUpCount = 0;
                if (leftUp != null)
                    leftUpCount = leftUp.getInt(n);

                // Sides 1 and 3 share the height, and sides 0 and 2 share the width.
                int max0Idx = max[1] > max[3] ? max[1] : max[3];
                int max1Idx = max[0] > max[2] ? max[0] : max[2];

                double width = graphBoss.getWidth(n) / 2.0;
                double height = graphBoss.getHeight(n) / 2.0;
                // The inset is clamped to the floor of the smaller half-size, so neither half-size
                // goes negative after subtraction.
                if (leftUpCount > Math.min(width, height))
                    leftUpCount = (int)Math.floor(Math.min(width, height));

                width -= leftUpCount;
                height -= leftUpCount;
                double sizeX = Integer.MAX_VALUE;
                double sizeY = Integer.MAX_VALUE;
                // A side without ports keeps Integer.MAX_VALUE and never lowers idealCellCount.
                // E.g. half-height 30, inset 0 and 4 ports give 7.5.
                if (max0Idx > 0)
                    sizeX = height / max0Idx;
                if (sizeX < idealCellCount)
                    idealCellCount = sizeX;
                if (max1Idx > 0)
                    sizeY = width / max1Idx;
                if (sizeY < idealCellCount)
                    idealCellCount = sizeY;
            } else
                included.setBool(n, false);

            nc.next();
        }

        // Zero becomes 1 before any division. Values above 1 are floored and smaller ones become a
        // unit fraction: 7.5 gives 7, and 0.3 gives 1 / ceil(3.33) = 0.25.
        if (idealCellCount == 0)
            idealCellCount = 1.0;
        if (idealCellCount > 1)
            idealCellCount = Math.floor(idealCellCount);
        else
            idealCellCount = 1.0 / Math.ceil(1.0 / idealCellCount);
        // E.g. gridSize 10 and idealCellCount 7 give cellCount = ceil(1.43) = 2 and cellSize = 5.
        cellCount = (int)Math.ceil(gridSize / idealCellCount);
        double cellSize = gridSize / (double)cellCount;

        // Calculate inner sizes of nodes:
        nc = graphBoss.nodes();
        while (nc.valid()) {
            Node n = nc.node();

            if (graph.isIncluded(n)) {
                int leftUpCount = 0;
                if (leftUp != null)
                    leftUpCount = leftUp.getInt(n);
                double width = graphBoss.getWidth(n) / 2.0;
                double height = graphBoss.getHeight(n) / 2.0;
                int max0Idx, max1Idx;

                // Half-sizes are rounded up to whole grid units and doubled, so both values are
                // even. This makes max0Idx * cellCount / 2 exact in integer division.
                max0Idx = (int)Math.ceil(width / gridSize) * 2;
                max1Idx = (int)Math.ceil(height / gridSize) * 2;

                if (leftUpCount > Math.min(width, height))
                    leftUpCount = (int)Math.floor(Math.min(width, height));

                // E.g. width 50 (half 25), gridSize 10, cellCount 2, cellSize 5 and inset 0 give
                // max0Idx 6 and an outer width of 6 * 2 / 2 - floor(25 / 5) = 1.
                int width0Idx = (int)(max0Idx * cellCount / 2 - Math.floor((
                        width - leftUpCount) / cellSize));
                int width1Idx = (int)(max1Idx * cellCount / 2 - Math.floor((
                        height - leftUpCount) / cellSize));

                outerSizes.set(n, new Dimension(width0Idx, width1Idx));
                innerSizes.set(n, new Dimension(max0Idx, max1Idx));
            }
            nc.next();
        }
    }

    /**
     * Returns whether the sizes of the nodes are changed by this SizeModel.
     **/
    public boolean isResizable() {
        // Node sizes are only read here, never changed.
        return false;
    }

    /**
     * Returns the outer width of node n.
     **/
    public int getOuterWidth(Node n) {
        // Has a value only for included nodes, and only after layout.
        return ((Dimension)outerSizes.get(n)).width;
    }

    /** see getOuterWidth. **/
    public int getOuterHeight(Node n) {
        return ((Dimension)outerSizes.get(n)).height;
    }

    /**
     * Returns whether node n is handled by this SizeModel.
     **/
    public boolean isIncluded(Node n) {
        return included.getBoolean(n);
    }

    /**
     * Returns the inner width of node n in grid cells.
     **/
    public int getInnerWidth(Node n) {
        return ((Dimension)innerSizes.get(n)).width;
    }

    /** see getInnerWidth. **/
    public int getInnerHeight(Node n) {
        return ((Dimension)innerSizes.get(n)).height;
    }

    /** see isIncluded(Node n). **/
    public boolean isVisible(Node n) {
        return isIncluded(n);
    }

    /**
     * Returns the number of cells per grid unit.
     **/
    public double getCellCount() {
        // Always a whole number, because it is the int computed in layout.
        return cellCount;
    }

    /**
     * Returns the size mode of this SizeModel.
     **/
    public int getSizeMode() {
        return 1;
    }

    public boolean usesRelativeSizes() {
        return true;
    }

    /**
     * The three accessors are added to the layout graph only here; layout fills them but does not
     * add them.
     */
    public void commit() {
        graph.getLayoutGraph().addAccessor(included);
        graph.getLayoutGraph().addAccessor(innerSizes);
        graph.getLayoutGraph().addAccessor(outerSizes);
    }
}
