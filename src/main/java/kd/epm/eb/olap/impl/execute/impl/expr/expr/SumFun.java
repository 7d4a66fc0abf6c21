/*
 * Builds a SumRange expression that totals a member expression over the members of a set
 * expression. toMdx renders an MDX Sum over the distinct set crossed with the member, and toPanel
 * lays out "@SumRange(" member "," set ")". analyzeRange narrows the member's range on the set's
 * dimension to the set's members. doCheck validates both children, which share state through
 * CheckEnvironment. Both children must be set before any of these methods run, because each one
 * dereferences them.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * Sum公式
 */
public class SumFun extends AbstractFun {
    /**
     * The numeric expression being summed, set through setMemberExpr.
     */
    private MdxMemberExpr memberExpr;
    /**
     * The set iterated over; its dimension number is the dimension the sum runs across.
     */
    private SetFun setFun;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(this.memberExpr, this.setFun);
    }

    public MdxMemberExpr getMemberExpr() {
        return memberExpr;
    }

    public void setMemberExpr(MdxMemberExpr memberExpr) {
        this.memberExpr = memberExpr;
    }

    public SetFun getSetExpr() {
        return setFun;
    }

    public void setSetExpr(SetFun setFun) {
        this.setFun = setFun;
    }

    @Override
    public String toMdx(Environment env) {
        // Tells the member's MDX rendering which dimensions the set covers, then clears that
        // setting before the set is rendered so that later rendering with env is not affected.
        env.setSetFunCoveredDimensions(setFun.collectCoveredDimensions());
        String memberMdx = this.memberExpr.toMdx(env, true);
        env.setSetFunCoveredDimensions(null);

        String setMdx = this.setFun.toMdx(env);
        // A single member renders without braces, so it is wrapped to form a set before Distinct
        // is applied.
        if (this.setFun instanceof SingleMemberExpr){
            setMdx = "{" + setMdx + "}";
        }
        setMdx = "Distinct(" + setMdx +")";

        // Empty member MDX gives a sum over the set alone; otherwise the set is crossed with the
        // member, as in Sum({Distinct({a,b})*m}).
        if (memberMdx.isEmpty()){
            return "Sum({" + setMdx + "})";
        }
        return "Sum({" + setMdx + '*' + memberMdx +"})";
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // seq numbers the three literal panels 0, 1 and 2 so each gets its own key; the children's
        // panels sit between them.
        ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@SumRange(", null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel1);
        panels.addAll(this.memberExpr.toPanel(env));
        ExprPanel panel2 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(",", null);
        panel2.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel2);
        panels.addAll(this.setFun.toPanel(env));
        ExprPanel panel3 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(this.getFunKey(), seq++);

        panels.add(panel3);
        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        // There is no Shrek form of this function; the call always throws.
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {

        //设置过滤范围
        Map<String, Set<String>> newLeftRange = this.getNewLeftRange(leftRange);
        // If the set's range analysis throws, setMap stays null, and the set's dimension is then
        // left out of the member's range.
        Map<String, Set<String>> setMap = null;
        try {
            setMap = this.setFun.analyzeRange(newLeftRange, evaluator);
        }catch (Exception ignore){
            //忽略异常
        }

        String dimNumber = this.setFun.getDimNumber();
        // Copy of the filter range without the set's dimension; the set's own result is added back
        // below.
        Map<String, Set<String>> memberLeftRange = newLeftRange.entrySet().stream()
                .filter(k -> !k.getKey().equals(dimNumber))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));

        // Restricts the member analysis on the summed dimension to exactly the members the set
        // produced.
        if (setMap != null && setMap.containsKey(dimNumber)) {
            //添加上面计算的集合范围
            memberLeftRange.put(dimNumber, setMap.get(dimNumber));
        }
        Map<String, Set<String>> rangeMap = this.memberExpr.analyzeRange(memberLeftRange, evaluator);
        // An empty result from the member expression is returned unchanged, without adding the
        // summed dimension.
        if (rangeMap.isEmpty()) {
            return rangeMap;
        }
        //设置返回值
        rangeMap.put(dimNumber, leftRange.get(dimNumber));
        return rangeMap;


    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // The enlarge results of the member and the set are merged by getRuleEnlarge.
        Set<String> leftEnlarge = memberExpr.checkRuleEnlarge(evaluator);
        Set<String> rightEnlarge = setFun.checkRuleEnlarge(evaluator);
        return getRuleEnlarge(leftEnlarge, rightEnlarge);
    }

    /**
     * Order matters: the member is checked and must be numeric, then its dataset becomes the range
     * dataset id that the set's check compares against. The parent tool and the range dataset id
     * are cleared at the end.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        env.setParentToolEnum(ToolEnum.SumRange);
        this.memberExpr.doCheck(env);
        ParseUtils.checkReturnIsNumber(this.memberExpr, env);

        env.setRangeDataSetId(getRangeDatasetId(env, this.memberExpr.getName()));

        this.setFun.doCheck(env);
        // Records the links from the set's fun key to the member name and to this function's key,
        // and marks the member for SUM aggregation before the dimension cross-check.
        env.addFunKeyRefMemKey(this.setFun.getFunKey(), this.memberExpr.getName());
        env.addFunKeyRefParentFunKey(this.setFun.getFunKey(), this.getFunKey());
        env.addMemberAggType(this.memberExpr.getName(), AggType.SUM.getIndex());

        env.checkFunAndMemberRefDim(this.setFun.getFunKey(), this.memberExpr.getName());
        // Clearing this stops a later SingleMemberExpr check outside a SumRange from comparing
        // against this member's dataset.
        env.setRangeDataSetId(null);
        env.setParentToolEnum(null);
    }
}
