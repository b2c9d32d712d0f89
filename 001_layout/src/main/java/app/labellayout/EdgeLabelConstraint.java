package app.labellayout;

/**
 * An edge label model whose candidates are taken along the whole edge path rather than from a
 * fixed set of positions.
 */
public interface EdgeLabelConstraint extends PortCandidateFinder {
}
