/*
 * Models a conditional with one condition and two optional branches. It renders them to MDX,
 * stored text and panels, and it analyzes range, enlargement and return type. Checking turns on
 * comparison mode only while the condition is checked. Every present branch must then yield a
 * value that fits the left metric. The return type comes from the branches, so an IF assigned to a
 * metric is typed by its first branch whose type is not Word.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * IF(condition,left,right); either branch may be missing.
 * MDX: IIF(<c>,<l>,<r>); store text: IF(<c>,<l>,<r>); a missing branch is written null.
 */
public class IfExpr implements IExpress {

    private IExpress condition;
    private IExpress left;
    private IExpress right;

    public IExpress getCondition() {
        return condition;
    }

    public void setCondition(IExpress condition) {
        this.condition = condition;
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

    @Override
    public String toMdx(Environment env) {
        // A missing branch is written as the literal null, so the call always keeps three
        // arguments.
        return "IIF(" + condition.toMdx(env) + "," + (left == null ? "null" : left.toMdx(env)) + ","
                + (right == null ? "null" : right.toMdx(env)) + ")";
    }

    @Override
    public String toShrekString(Environment env) {
        return "IF(" + condition.toShrekString(env) + "," + (left == null ? "null" : left.toShrekString(env)) + ","
                + (right == null ? "null" : right.toShrekString(env)) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = new ArrayList<>();
        BinaryExpr.addText(env, panels, "IF(");
        panels.addAll(condition.toPanel(env));
        BinaryExpr.addText(env, panels, ",");
        // An absent branch adds nothing between the separators, so the panel shows IF(c,,r) but
        // still keeps both commas.
        if (left != null) {
            panels.addAll(left.toPanel(env));
        }
        BinaryExpr.addText(env, panels, ",");
        if (right != null) {
            panels.addAll(right.toPanel(env));
        }
        BinaryExpr.addText(env, panels, ")");
        return panels;
    }

    /** Either branch may be taken, so the range is the union of both branches' ranges. */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // When either branch is missing, no range is computed and null is returned.
        if (left == null || right == null) {
            return null;
        }
        // Each branch gets its own getNewLeftRange result, and the two maps are merged per
        // dimension. The condition does not contribute to the range.
        return RangeMapUtils.union(evaluator.getDimensionNum(), left.analyzeRange(getNewLeftRange(leftRange), evaluator),
                right.analyzeRange(getNewLeftRange(leftRange), evaluator));
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Unlike analyzeRange, the condition's dimensions are always included. Absent branches are
        // skipped.
        Set<String> dims = new LinkedHashSet<>(condition.checkRuleEnlarge(evaluator));
        for (IExpress branch : new IExpress[]{left, right}) {
            if (branch != null) {
                dims.addAll(branch.checkRuleEnlarge(evaluator));
            }
        }
        return dims;
    }

    /**
     * The condition must be a comparison or AND/OR; each branch must give a number, null, text or
     * date that fits the left metric.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        // The caller's compare flag is saved and restored right after the condition. The branches
        // are therefore checked in the outer mode, where string functions must fit the metric or
        // their own parent.
        boolean compare = env.isCompare();
        env.setCompare(true);
        condition.doCheck(env);
        env.setCompare(compare);
        // The type test comes after the recursive check, so errors inside the condition are
        // reported first.
        if (condition.getReturnType(env) != FunReturnType.Boolean) {
            throw new ParseException(ResManager.loadKDString("IF条件表达式的返回值必须为布尔类型。", "IfExpr_0", "epm-eb-olap"));
        }
        for (IExpress branch : new IExpress[]{left, right}) {
            if (branch != null) {
                branch.doCheck(env);
                // A missing branch is not checked. A present one must yield a number, null, text
                // or a date.
                ParseUtils.checkReturnIsNumberOrNullOrStrOrDate(branch, env);
            }
        }
    }

    /** The type of the first branch that is present and not null. */
    @Override
    public FunReturnType getReturnType() {
        // Branches of type Word are passed over. Example: IF(c,w,n), with w of type Word and n
        // Numeric, returns Numeric. If both branches are Word or absent, the result is Word.
        for (IExpress branch : new IExpress[]{left, right}) {
            if (branch != null && branch.getReturnType() != FunReturnType.Word) {
                return branch.getReturnType();
            }
        }
        return FunReturnType.Word;
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        // Same selection as the no-argument version, but it asks each branch for its type given
        // the check environment.
        for (IExpress branch : new IExpress[]{left, right}) {
            if (branch != null && branch.getReturnType(env) != FunReturnType.Word) {
                return branch.getReturnType(env);
            }
        }
        return FunReturnType.Word;
    }

    @Override
    public boolean checkRightHasNumber() {
        // The condition is not consulted here, whereas checkRightHasCalcFuncValue includes it.
        return left != null && left.checkRightHasNumber() || right != null && right.checkRightHasNumber();
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        return condition.checkRightHasCalcFuncValue() || left != null && left.checkRightHasCalcFuncValue()
                || right != null && right.checkRightHasCalcFuncValue();
    }
}
