package layout.organic2;

import app.core.DataMap2;
import app.core.Node;
import app.labellayout.LayoutGraph;
import y.c.a.organic.grid.GridChangeListener;
import y.c.a.organic.grid.ShapeGrid;
import app.util.DataAdapter;

/**
 * Installs a spatial hash grid for the node positions.
 * <ul>
 * <li>The {@link ShapeGrid grid} instance for the current layout run is registered
 *  with the graph as data provider using the key {@link #GRID_KEY}.
 * </li>
 * <li>The grid is updated whenever the position or the size of a node changes.
 * </li>
 * <li>The grid cell size can be configured. Default is 300.
 * </li>
 * <li>The grid listener and the data provider are removed after the layout run.
 * </li>
 * </ul>
 */
public class NodeGridFeature extends LayoutFeature {

  /**
   * Cell width and height of the grid; both dimensions always get the same value.
   */
  private int gridCellSize;

  /**
   * Key of the data provider that holds the grid.
   */
  public static final Object GRID_KEY = "NodeGridFeature.DP_KEY_NODE_GRID";
  /**
   * Shared by the three chains in configure. Both fields stay null until the pre-processor has run
   * once.
   */
  private GridChangeListener gridCellUpdater;
  private ShapeGrid grid;

  /**
   * Creates a feature that uses a grid cell size of 300.
   */
  public NodeGridFeature() {
    this(300);
  }

  /**
   * Creates a feature that uses the specified grid cell size.
   * @param initialCellSize The initial cell size of the grid.
   */
  public NodeGridFeature(final int initialCellSize) {
    this.gridCellSize = initialCellSize;
  }

  public void configure(final OrganicLayouter layouter) {
    super.configure(layouter);

    layouter.addPreProcessor(new GroupingStepHandler() {
      public void handleStep(LayoutContext context, final ForceLayoutModel graphInformation) {
        // Cells are square. A node's extent in the grid is its layout weight, or 0 if the node has
        // no layout info.
        grid = new ShapeGrid(gridCellSize, gridCellSize, new ShapeGrid.SizeProvider() {
          public double getSize(Node n) {
            LayoutNode info = graphInformation.getNodeInfo(n);
            if (info == null)
              return 0;
            return info.getWeight();
          }
        });
        // Fills the grid with the current graph before the listener starts reporting changes.
        grid.updateCells(graphInformation.getGraph());
        gridCellUpdater = new GridChangeListener(grid);
        graphInformation.getGraph().addListener(gridCellUpdater);

        // The adapter ignores its argument and reads the field on each call, so it returns the
        // grid of the latest run.
        graphInformation.getGraph().addDataProvider(GRID_KEY, new DataAdapter() {
          public Object get(Object obj) {
            return grid;
          }
        });

        graphInformation.addModelListener(new ModelListener() {
          public void modelChanged(ModelEvent e) {
            // The node must be removed with its old position and size so it is found in the cells
            // it was filed under, then added with the new values.
            grid.removeNode(e.getLayoutNode().getNode(), e.getOldX(), e.getOldY(), e.getOldSize());
            grid.addNode(e.getLayoutNode().getNode(), e.getX(), e.getY(), e.getSize());
          }
        });
      }

    });

    layouter.addInitializer(new GroupingStepHandler() {
      public void handleStep(LayoutContext context, final ForceLayoutModel graphInformation) {
        // Does nothing if the pre-processor has not created a grid yet.
        if (grid == null)
          return;
        // Clears the grid and refills it from the current graph.
        grid.reset();
        grid.updateCells(graphInformation.getGraph());
      }
    });

    layouter.addPostProcessor(new GroupingStepHandler() {
      public void handleStep(LayoutContext context, final ForceLayoutModel graphInformation) {

        graphInformation.getGraph().removeListener(gridCellUpdater);
        graphInformation.getGraph().removeDataProvider(GRID_KEY);
      }
    });
  }


  /**
   * Returns the grid instance for the given layout data.
   * Convenience method for {@link #getGrid(LayoutGraph)} with the graph of the layout data.
   *
   * @param data The layout data to access the grid instance from.
   * @return The grid instance.
   * @throws IllegalStateException if no data provider for the grid is registered.
   */
  public static ShapeGrid getGrid(final layout.organic2.LayoutGraph data) {
    return getGrid(data.getGraph());
  }

  /**
   * Returns the grid instance for the given layout graph.
   *
   * @param data The layout graph to access the grid instance from.
   * @return The grid instance.
   * @throws IllegalStateException if no data provider for the grid is registered.
   */
  public static ShapeGrid getGrid(final LayoutGraph data) {
    DataMap2 dp = data.getDataProvider(GRID_KEY);
    if (dp == null) throw new IllegalStateException("No DataProvider containing the grid found." +
        "Has the feature NodeGridFeature been added to the GenericOrganicLayouter?");
    // The adapter registered in configure ignores its argument, so null is enough.
    return (ShapeGrid) dp.getValue(null);
  }
}
