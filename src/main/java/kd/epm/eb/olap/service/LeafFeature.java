/*
 * Names the two leaf settings, LEAF and NOTLEAF, with no data or behaviour of their own.
 */
package kd.epm.eb.olap.service;

/**
 * The leaf setting a user gives a rule: it computes leaf cells or non-leaf cells.
 */
public enum LeafFeature {
    LEAF, NOTLEAF
}
