/*
 * Two panel kinds; item pieces from MdxMemberExpr are tagged Member.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/**
 * Kind of a formula display piece: plain text or a clickable member reference.
 */
public enum ExprPanelType {
    String, Member
}
