/*
 * Walks an expression tree recursively through text(). Binary operations print infix with single
 * spaces, or as SYMBOL(left,right) when logical. IF nodes print as IF(condition,then,else),
 * OtherFun delegates to its own formulaVisit with the same context, other functions give their
 * base text, and everything else uses toString. The context passes down unchanged, and a null
 * subtree prints as empty text.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;

/**
 * Writes an expression back as formula text that parses to the same tree. Functions keep the text
 * they were parsed from.
 */
public class FormulaVisit {

    public FormulaVisitResult visit(IExpress expr, FormulaVisitContext context) {
        return new FormulaVisitResult(text(expr, context));
    }

    private String text(IExpress expr, FormulaVisitContext context) {
        if (expr == null) {
            return "";
        }
        if (expr instanceof BinaryExpr) {
            BinaryExpr binaryExpr = (BinaryExpr) expr;
            String left = text(binaryExpr.getLeft(), context);
            String right = text(binaryExpr.getRight(), context);
            // Logic operators print in call form, e.g. AND(MBR:[a] > 0,MBR:[b] < 1).
            if (binaryExpr.isLogic()) {
                return binaryExpr.getOperType().getSymbol() + "(" + left + "," + right + ")";
            }
            // Every nested arithmetic or comparison operand is bracketed even where priority would
            // not need it: a * b + c prints as (a * b) + c, which parses to the same tree.
            return group(binaryExpr.getLeft(), left) + " " + binaryExpr.getOperType().getSymbol() + " "
                    + group(binaryExpr.getRight(), right);
        }
        if (expr instanceof IfExpr) {
            IfExpr ifExpr = (IfExpr) expr;
            return "IF(" + text(ifExpr.getCondition(), context) + "," + text(ifExpr.getLeft(), context) + ","
                    + text(ifExpr.getRight(), context) + ")";
        }
        // OtherFun is tested first, so its own formulaVisit output is used whenever an expression
        // is one.
        if (expr instanceof OtherFun) {
            return ((OtherFun) expr).formulaVisit(context).getFormulaStr();
        }
        if (expr instanceof AbstractFun) {
            return ((AbstractFun) expr).getBaseStr();
        }
        // Items (MBR:[key]) and literals print as written.
        return expr.toString();
    }

    /** Operands that are operations themselves are put in brackets. */
    private static String group(IExpress expr, String text) {
        // Logic operations are left bare, as their SYMBOL(..) form is already closed.
        return expr instanceof BinaryExpr && !((BinaryExpr) expr).isLogic() ? "(" + text + ")" : text;
    }
}
