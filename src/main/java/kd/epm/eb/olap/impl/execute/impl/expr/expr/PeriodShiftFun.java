/*
 * Implements @PeriodShift(member, offset), a numeric function that reads a member shifted by an
 * offset. toMdx renders the offset first and hands it to the member's rendering through the
 * environment, rather than nesting it in the returned MDX. toPanel shows the function and its
 * arguments, and analyzeRange unions the ranges of both arguments. doCheck requires both arguments
 * to be numeric and records the member as period-shifted.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 期间偏移函数
 * 参数1 为一个成员表达式
 * 参数2 为偏移量表达式
 * */
public class PeriodShiftFun extends AbstractFun {

    /**
     * Index 0 is the member expression, cast to MdxMemberExpr in doCheck, and index 1 is the
     * offset; the other methods read only these two positions, though toPanel walks the whole
     * list.
     */
    private List<IExpress> args;

    /**
     * Returns the args list itself, so changes to it change this function's arguments.
     */
    @Override
    public List<IExpress> getChildren() {
        return this.args;
    }

    @Override
    public String toMdx(Environment env) {
        String offsetMdx;
        IExpress iExpress = args.get(1);
        // An offset that is a function is rendered with the number flag off, and any other offset
        // with it on. Both results are wrapped in ToNumber, so an offset rendering as X becomes
        // ToNumber(X).
        if (iExpress instanceof AbstractFun) {
            env.setToNumber(false);
            offsetMdx = "ToNumber(" + args.get(1).toMdx(env) + ")";
        } else {
            env.setToNumber(true);
            offsetMdx = args.get(1).toMdx(env);
            offsetMdx = "ToNumber(" + offsetMdx + ")";
        }

        // The flag is reset before the member renders, and the offset MDX is held in env only
        // while arg0 renders; the returned string is arg0's MDX alone.
        env.setToNumber(false);
        env.setPeriodShift(offsetMdx);
        String mdx = args.get(0).toMdx(env);
        env.setPeriodShift(null);

        return mdx;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        // Traced for two arguments: the opening panel uses key suffix 0 and back-stage seq 1, and
        // the single comma uses suffix 2 on a key from env.createKey() with no back-stage key. The
        // closing panel uses suffix 3 and seq 4, because each getAndIncrement advances seq.
        AtomicInteger seq = new AtomicInteger(0);
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(getFunKey() + seq.getAndIncrement(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@PeriodShift(", null);
            exprPanel.addBackStageKeyAndSeq(getFunKey(), seq.getAndIncrement());
            exprPanelList.add(exprPanel);
        });

        for (int i = 0; i < args.size(); i++) {
            IExpress arg = args.get(i);
            // args
            exprPanelList.addAll(arg.toPanel(env));
            if (i < args.size() - 1) {
                // ','
                ExprPanel splitPanel = new ExprPanel(env.createKey() + seq.getAndIncrement(), ExprPanelType.String, false);
                splitPanel.addShowStringAndValue(",", null);
                exprPanelList.add(splitPanel);
            }
        }

        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(getFunKey() + seq.getAndIncrement(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(getFunKey(), seq.getAndIncrement());
            exprPanelList.add(exprPanel);
        });

        return exprPanelList;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    /**
     * @return 该表达式影响的范围
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        // Both arguments are analysed against the same range and their maps unioned, so the cells
        // the offset expression reads count as well as those of the shifted member.
        Map<String, Set<String>> arg0 = args.get(0).analyzeRange(newLeftRange, evaluator);
        Map<String, Set<String>> arg1 = args.get(1).analyzeRange(newLeftRange, evaluator);
        return RangeMapUtils.union(evaluator.getDimensionNum(), arg0, arg1);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> leftEnlarge = args.get(0).checkRuleEnlarge(evaluator);
        Set<String> rightEnlarge = args.get(1).checkRuleEnlarge(evaluator);
        return getRuleEnlarge(leftEnlarge, rightEnlarge);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        env.setParentToolEnum(ToolEnum.PeriodShift);
        MdxMemberExpr mdxMemberExpr = (MdxMemberExpr) this.args.get(0);
        // Both arguments must return numbers before each is checked; the member is then recorded
        // as period-shifted with the PERIODSHIFT aggregation type while the parent tool is
        // PeriodShift.
        ParseUtils.checkReturnIsNumber(mdxMemberExpr, env);
        ParseUtils.checkReturnIsNumber(this.args.get(1), env);
        mdxMemberExpr.doCheck(env);
        this.args.get(1).doCheck(env);
        env.addHasPeriodShiftMember(mdxMemberExpr.getName());
        env.addMemberAggType(mdxMemberExpr.getName(), AggType.PERIODSHIFT.getIndex());
        env.setParentToolEnum(null);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    public List<IExpress> getArgs() {
        return args;
    }

    public void setArgs(List<IExpress> args) {
        this.args = args;
    }
}
