/*
 * Implements @MinRange, the minimum of a member expression (arg0) over a member set (arg1). toMdx
 * renders it as an MDX Min over the Distinct set crossed with the member. toPanel emits the editor
 * tokens around both arguments, and analyzeRange works out the cells the expression reads. doCheck
 * validates both arguments and records MIN as the member's aggregation type. toMdx casts arg0 to
 * MdxMemberExpr, while analyzeRange and doCheck cast arg1 to SetFun.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;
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

/*
 * @MinRange(mem, {members})  在members集合上求mem的最小值
 * */
public class MinRangeFun extends AbstractFun {
    private IExpress arg0;
    /**
     * The range the minimum runs over; toMdx also accepts a SingleMemberExpr here, while the other
     * methods cast it to SetFun.
     */
    private IExpress arg1;

    @Override
    public List<IExpress> getChildren() {

        return Lists.newArrayList(this.arg0,this.arg1);
    }

    @Override
    public String toMdx(Environment env) {

        // The set's covered dimensions are held in env only while arg0 renders, then cleared so
        // that arg1 and anything rendered later do not see them.
        if(arg1 instanceof SetFun){
            env.setSetFunCoveredDimensions(((SetFun) arg1).collectCoveredDimensions());
        }


        String memberMdx = ((MdxMemberExpr) arg0).toMdx(env, true);

        env.setSetFunCoveredDimensions(null);

        // Min({arg1} * memExpr)
        String setMdx = arg1.toMdx(env);
        // 单值成员需包成集合
        if(arg1 instanceof SingleMemberExpr){
            // A single member renders without braces, so [X] becomes {[X]} and then
            // Distinct({[X]}).
            setMdx = "{"+setMdx+"}";
        }
        setMdx = "Distinct("+ setMdx + ")";
        // With an empty member MDX only the set is kept; otherwise set {[A],[B]} and member [M]
        // give Min({Distinct({[A],[B]})*[M]}).
        if(memberMdx.isEmpty()){
            return "Min({"+setMdx+"})";
        }else {
            return "Min({"+setMdx+'*'+memberMdx+"})";
        }

    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        // Traced: the opening panel gets key suffix 0 and back-stage seq 0, the comma gets suffix
        // 1 and seq 1, and the closing panel gets suffix 2 and seq 2, since seq ends at 3 and
        // seq.get() - 1 is 2.
        AtomicInteger seq = new AtomicInteger(0);
        LambdaUtils.run(()->{
            ExprPanel exprPanel = new ExprPanel(getFunKey()+seq.getAndIncrement(), ExprPanelType.String,false);
            exprPanel.addShowStringAndValue("@MinRange(",null);
            exprPanel.addBackStageKeyAndSeq(getFunKey(),0);
            exprPanelList.add(exprPanel);
        });

        // arg0
        exprPanelList.addAll(arg0.toPanel(env));
        // ','
        ExprPanel panel2 = new ExprPanel(getFunKey()+seq, ExprPanelType.String,false);
        panel2.addShowStringAndValue(",",null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq.getAndIncrement());
        exprPanelList.add(panel2);
        // arg1
        exprPanelList.addAll(arg1.toPanel(env));
        LambdaUtils.run(()->{
            ExprPanel exprPanel = new ExprPanel(getFunKey()+seq.getAndIncrement(), ExprPanelType.String,false);
            exprPanel.addShowStringAndValue(")",null);
            exprPanel.addBackStageKeyAndSeq(getFunKey(),seq.get() - 1);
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

        // A failure while analysing the set is swallowed and leaves setMap null, so arg0 is then
        // analysed with no entry at all for the set's dimension.
        Map<String, Set<String>> setMap = null;
        try{
            setMap = arg1.analyzeRange(newLeftRange, evaluator);
        }catch (Exception ignored){
        }

        String dimNumber = ((SetFun)arg1).getDimNumber();
        // arg0 is analysed over the caller's range with the set's dimension replaced by the set's
        // own members, when the set analysis produced them.
        Map<String, Set<String>> memberLeftRange = newLeftRange.entrySet().stream().filter(k -> !k.getKey().equals(dimNumber)).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));
        if (setMap != null && setMap.containsKey(dimNumber)) {
            memberLeftRange.put(dimNumber, setMap.get(dimNumber));
        }

        Map<String, Set<String>> rangeMap = arg0.analyzeRange(memberLeftRange, evaluator);
        if (rangeMap.isEmpty()) {
            return rangeMap;
        }

        // The set's dimension in the result goes back to the caller's range, not the members arg0
        // was read over; an empty result skips this step.
        rangeMap.put(dimNumber, leftRange.get(dimNumber));

        return rangeMap;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> leftEnlarge = arg0.checkRuleEnlarge(evaluator);
        Set<String> rightEnlarge = arg1.checkRuleEnlarge(evaluator);
        return getRuleEnlarge(leftEnlarge, rightEnlarge);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The parent tool and the range dataset id, which is derived from the member name, are env
        // state scoped to this check. The dataset id is in place only while the set is checked,
        // and both are cleared to null at the end.
        env.setParentToolEnum(ToolEnum.MinRange);
        SetFun setFun = (SetFun) this.arg1;
        MdxMemberExpr mdxMemberExpr = (MdxMemberExpr) this.arg0;
        ParseUtils.checkReturnIsNumber(this.arg0, env);

        mdxMemberExpr.doCheck(env);
        env.setRangeDataSetId(getRangeDatasetId(env, mdxMemberExpr.getName()));
        setFun.doCheck(env);
        // Links the set's key to the member and to this function, and records MIN as the member's
        // aggregation, before the dimension references are checked.
        env.addFunKeyRefMemKey(setFun.getFunKey(), mdxMemberExpr.getName());
        env.addFunKeyRefParentFunKey(setFun.getFunKey(), getFunKey());
        env.addMemberAggType(mdxMemberExpr.getName(), AggType.MIN.getIndex());
        env.checkFunAndMemberRefDim(setFun.getFunKey(), mdxMemberExpr.getName());
        env.setRangeDataSetId(null);
        env.setParentToolEnum(null);
    }

    public IExpress getArg0() {
        return arg0;
    }

    public void setArg0(IExpress arg0) {
        this.arg0 = arg0;
    }

    public IExpress getArg1() {
        return arg1;
    }

    public void setArg1(IExpress arg1) {
        this.arg1 = arg1;
    }
}
