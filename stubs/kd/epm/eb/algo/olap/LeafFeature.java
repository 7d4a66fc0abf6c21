// Stand-in for the MDX engine's leaf feature of a scoped expression (kd.epm.eb.algo.olap.LeafFeature).
package kd.epm.eb.algo.olap;

/**
 * Which cells of a scope a scoped expression computes: all of them, only cells whose members are
 * all leaves, or only cells with at least one non-leaf member.
 */
public enum LeafFeature {
    ALL, LEAF, NOTLEAF
}
