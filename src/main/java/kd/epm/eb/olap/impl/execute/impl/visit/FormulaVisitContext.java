package kd.epm.eb.olap.impl.execute.impl.visit;

/**
 * State of one formula visit. A visit needs none yet; callers pass a fresh one.
 */
public class FormulaVisitContext {
}
