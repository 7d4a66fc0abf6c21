/*
 * Symbol "=" at priority 3; Parse2RPN lowers it to 0 when stacking.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * "=": the rule's assignment at the top of a rule, equality inside a condition.
 */
public class AssignmentOper extends Oper {

    public AssignmentOper() {
        super("=", 3);
    }
}
