package layout.hierarchic.sequencing;

/**
 * Lookup keys used for sequence constraints.
 */
class SequenceKeys {

  /**
   * Lookup key mapping ids to nodes.
   */
  static final Object idToNodeKey;

  /**
   * Lookup key for head and tail data.
   */
  static final Object headTailKey;

  static {
   // Both keys are plain strings, so a lookup finds data registered only under exactly this text.
   idToNodeKey ="y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.ID_2_NODE_DPKEY";
    headTailKey = "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.HEAD_TAIL_DPKEY";
  }
}
