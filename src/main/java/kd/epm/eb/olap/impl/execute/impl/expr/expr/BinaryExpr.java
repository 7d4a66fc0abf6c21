/*
 * Holds a two-operand expression and carries it through every stage of rule handling. These are
 * MDX text, stored text, editor panels, member range analysis, enlargement dimensions and type
 * checking. Each stage recurses into left and then right, so both operands must be set before any
 * stage runs. An assignment with a member on the left is the rule itself and is handled separately
 * in range analysis and checking. addText and listPanels are shared with the other expression
 * classes to build their panel output.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AssignmentOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.Oper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * left oper right. A rule is a BinaryExpr "=" with its left item on the left; inside IF "=" is
 * equality.
 *
 * MDX: (<left> <op> <right>), op one of + - * / = <> > < >= <= AND OR; always in parentheses.
 * Store text: the same form with the operands' store text, e.g. ([Account:A01] * 1.1).
 * Panel: the operands with the operator between them, AND(a,b) / OR(a,b) as written.
 */
public class BinaryExpr implements IExpress {

    /**
     * Fixed at construction. It supplies the symbol, priority and return type, and it decides
     * whether this node is treated as logic, arithmetic or assignment.
     */
    private final Oper oper;
    private IExpress left;
    private IExpress right;

    public BinaryExpr(Oper oper) {
        this.oper = oper;
    }

    public Oper getOperType() {
        return oper;
    }

    public IExpress getLeft() {
        return left;
    }

    public void setLeft(IExpress left) {
        this.left = left;
    }

    public IExpress getRight() {
        return right;
    }

    public void setRight(IExpress right) {
        this.right = right;
    }

    /** AND(a,b) or OR(a,b). */
    public boolean isLogic() {
        return oper instanceof AndOper || oper instanceof OrOper;
    }

    @Override
    public String toMdx(Environment env) {
        // The parentheses keep the tree's grouping in the output without relying on precedence in
        // the target language.
        return "(" + left.toMdx(env) + " " + oper.getSymbol() + " " + right.toMdx(env) + ")";
    }

    @Override
    public String toShrekString(Environment env) {
        return "(" + left.toShrekString(env) + " " + oper.getSymbol() + " " + right.toShrekString(env) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = new ArrayList<>();
        // Logic operators are shown in function form, so their operands never need parentheses.
        if (isLogic()) {
            addText(env, panels, oper.getSymbol() + "(");
            panels.addAll(left.toPanel(env));
            addText(env, panels, ",");
            panels.addAll(right.toPanel(env));
            addText(env, panels, ")");
        } else {
            // A left operand is wrapped only when it binds strictly looser. A right operand is
            // also wrapped at equal priority, so a-(b-c) stays distinct from a-b-c.
            addOperand(env, panels, left, false);
            addText(env, panels, oper.getSymbol());
            addOperand(env, panels, right, true);
        }
        return panels;
    }

    /** An operand that binds looser than this operator is shown in parentheses. */
    private void addOperand(PanelEnvironment env, List<ExprPanel> panels, IExpress operand, boolean isRight) {
        boolean paren = false;
        // Only non-logic BinaryExpr operands are considered for parentheses. Logic ones already
        // render with their own brackets, and other nodes are emitted as they are.
        if (operand instanceof BinaryExpr && !((BinaryExpr) operand).isLogic()) {
            int priority = ((BinaryExpr) operand).getOperType().getPriority();
            // Example: an operand of priority 1 under an operator of priority 2 is wrapped on
            // either side. With both at priority 2, only a right operand is wrapped.
            paren = priority < oper.getPriority() || isRight && priority == oper.getPriority();
        }
        if (paren) {
            addText(env, panels, "(");
        }
        panels.addAll(operand.toPanel(env));
        if (paren) {
            addText(env, panels, ")");
        }
    }

    static void addText(PanelEnvironment env, List<ExprPanel> panels, String text) {
        // Each text fragment becomes its own panel, with a new key from the environment and a null
        // value. Only its shown string carries the text.
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(text, null);
        panels.add(panel);
    }

    /** open, the items' panels separated by ",", close. */
    static List<ExprPanel> listPanels(PanelEnvironment env, String open, List<? extends IExpress> items, String close) {
        List<ExprPanel> panels = new ArrayList<>();
        addText(env, panels, open);
        // The separator goes before every item but the first. An empty list gives just open and
        // close, and one item gives no comma.
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                addText(env, panels, ",");
            }
            panels.addAll(items.get(i).toPanel(env));
        }
        addText(env, panels, close);
        return panels;
    }

    /**
     * The rule's range is its right side's. Elsewhere the ranges of both operands are united.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // In a rule the left side is the target rather than a source, so only the right side's
        // range is returned.
        if (oper instanceof AssignmentOper && left instanceof MdxMemberExpr) {
            return right.analyzeRange(getNewLeftRange(leftRange), evaluator);
        }
        // Each operand is given the result of getNewLeftRange separately. Their ranges are then
        // merged per dimension by RangeMapUtils.union.
        Map<String, Set<String>> l = left.analyzeRange(getNewLeftRange(leftRange), evaluator);
        Map<String, Set<String>> r = right.analyzeRange(getNewLeftRange(leftRange), evaluator);
        return RangeMapUtils.union(evaluator.getDimensionNum(), l, r);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // The left result is copied into a new set, so neither operand's returned set is modified.
        // The left dimensions come first.
        Set<String> dims = new LinkedHashSet<>(left.checkRuleEnlarge(evaluator));
        dims.addAll(right.checkRuleEnlarge(evaluator));
        return dims;
    }

    /**
     * At the top ("=" outside a condition) the right side must fit the left metric: numbers (or
     * null) for a numeric metric, text for text or enum, a date for a date metric. Arithmetic takes
     * numbers or null; comparisons take any operands.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        // An assignment outside a comparison is the top-level rule. Inside a comparison '=' means
        // equality and falls through to the general path below.
        if (oper instanceof AssignmentOper && !env.isCompare()) {
            left.doCheck(env);
            right.doCheck(env);
            // Text, enum or date metrics, or a right side of type Word, accept the wider set of
            // types. Otherwise the right side must check as a number.
            if (env.isTextOrEnumMetricDataType() || env.isDateMetricDataType() || right.getReturnType(env) == FunReturnType.Word) {
                ParseUtils.checkReturnIsNumberOrNullOrStrOrDate(right, env);
            } else {
                ParseUtils.checkReturnIsNumber(right, env);
            }
            return;
        }
        boolean compare = env.isCompare();
        // The compare flag is switched on for the operands of a Boolean-returning operator, so
        // string functions inside a comparison pass checkStrFuncUsage. The saved value is restored
        // afterwards so the flag does not reach the caller or sibling nodes.
        env.setCompare(compare || oper.getReturnType() == FunReturnType.Boolean);
        left.doCheck(env);
        right.doCheck(env);
        env.setCompare(compare);
        // Operands of type Word are skipped here. Every other operand of an arithmetic operator
        // must check as a number.
        if (oper.isArithmetic()) {
            for (IExpress operand : new IExpress[]{left, right}) {
                if (operand.getReturnType(env) != FunReturnType.Word) {
                    ParseUtils.checkReturnIsNumber(operand, env);
                }
            }
        }
    }

    @Override
    public FunReturnType getReturnType() {
        return oper.getReturnType();
    }

    @Override
    public boolean checkRightHasNumber() {
        return left.checkRightHasNumber() || right.checkRightHasNumber();
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        return left.checkRightHasCalcFuncValue() || right.checkRightHasCalcFuncValue();
    }
}
