package app.labellayout;

/**
 * Keys of the stored label positions: per edge and per node an array of LabelPlacement.
 */
public interface LabelLayoutKeys {
	Object edgeLabelKey = "app.labellayout.LabelLayoutKeys.EDGE_LABELS";

	Object nodeLabelKey = "app.labellayout.LabelLayoutKeys.NODE_LABELS";
}
