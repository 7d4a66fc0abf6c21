/*
 * Builds an averaging function that counts empty cells: argument 0 is the measured member
 * expression and argument 1 is the set function whose members are averaged. MDX generation, editor
 * panels, range analysis, rule-enlarge checks and validation all follow the same two arguments.
 * The output differs from a plain average only in the INCLUDEEMPTY flag in the MDX, the
 * "@AVGRangeS(" panel text, the tool enum set during checks and the aggregation type that is
 * registered. toMdx and doCheck put temporary values on the shared environment around the visits
 * to the arguments and clear them afterwards.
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
 * 计算表达式数值
 */
public class AVGRangeSFun extends AbstractFun{
    private List<IExpress> args;
    @Override
    public List<IExpress> getChildren() {
        return args;
    }

    @Override
    public String toMdx(Environment env) {
        SetFun setFun = (SetFun) args.get(1);
        // The covered dimensions are set only while the member MDX is built, so the set's own
        // rendering does not see them.
        env.setSetFunCoveredDimensions(setFun.collectCoveredDimensions());
        String memberMdx =((MdxMemberExpr) args.get(0)).toMdx(env,true);
        env.setSetFunCoveredDimensions(null);
        String setMdx = setFun.toMdx(env);
        if(setFun instanceof SingleMemberExpr){
            setMdx = "{" + setMdx + "}";
        }
        setMdx = "Distinct("+setMdx+")";
        if(memberMdx.isEmpty()){
            return "Avg({"+setMdx+"},INCLUDEEMPTY)";
        }else{
            // With set MDX X from a single member and member MDX M, the result is
            // Avg({Distinct({X})*M},INCLUDEEMPTY); an empty member MDX drops the product and keeps
            // the INCLUDEEMPTY flag.
            return "Avg({"+setMdx+'*'+memberMdx+"},INCLUDEEMPTY)";
        }
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // Sequence numbers follow display order: with two arguments the opening text, the comma
        // and the closing parenthesis get 0, 1 and 2.
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@AVGRangeS(", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        for (int i = 0;i<args.size();i++) {
            if (i != 0) {
                ExprPanel panel = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
                panel.addShowStringAndValue(",", null);
                panel.addBackStageKeyAndSeq(getFunKey(), seq++);
                panels.add(panel);
            }

            List<ExprPanel> argsPanels = args.get(i).toPanel(env);
            panels.addAll(argsPanels);
        }
        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel3);

        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);

        Map<String, Set<String>> setMap = null;
        try{
            // An exception from the set's analysis is swallowed; setMap then stays null and the
            // set's dimension is missing from the member's range.
            setMap = args.get(1).analyzeRange(newLeftRange, evaluator);
        }catch (Exception ignored){}

        String dimNumber = ((SetFun) args.get(1)).getDimNumber();

        // 集合函数维度的范围由集合函数解析结果替换
        Map<String, Set<String>> memberLeftRange = newLeftRange.entrySet().stream()
                .filter(k -> !k.getKey().equals(dimNumber))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));

        if(setMap != null && setMap.containsKey(dimNumber)){
            memberLeftRange.put(dimNumber, setMap.get(dimNumber));
        }

        // The member's range is the new left range without the set's dimension, with that
        // dimension refilled from the set's result when the set produced it.
        Map<String, Set<String>> rangeMap = args.get(0).analyzeRange(memberLeftRange, evaluator);

        if(rangeMap.isEmpty()){
            return rangeMap;
        }else{
            // A non-empty result carries the caller's original range for the set dimension,
            // whatever members the set expanded to.
            rangeMap.put(dimNumber, leftRange.get(dimNumber));
            return rangeMap;
        }
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> leftEnlarge = args.get(0).checkRuleEnlarge(evaluator);
        Set<String> rightEnlarge = args.get(1).checkRuleEnlarge(evaluator);
        return getRuleEnlarge(leftEnlarge, rightEnlarge);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Set before any argument is checked so that nested checks see this function as their
        // parent.
        env.setParentToolEnum(ToolEnum.AVGRangeS);
        args.get(0).doCheck(env);
        SetFun setFun = (SetFun) args.get(1);

        // The dataset id derived from the member name is needed while the set function is checked
        // and is cleared after registration.
        env.setRangeDataSetId(getRangeDatasetId(env,((MdxMemberExpr) args.get(0)).getName()));
        setFun.doCheck(env);

        //检查目标表达式是否为数字
        ParseUtils.checkReturnIsNumber(args.get(0), env);
        env.addFunKeyRefMemKey(setFun.getFunKey(), ((MdxMemberExpr) args.get(0)).getName());
        env.addFunKeyRefParentFunKey(setFun.getFunKey(), getFunKey());
        // Registers the aggregation that includes empty cells, matching the INCLUDEEMPTY flag that
        // toMdx emits.
        env.addMemberAggType(((MdxMemberExpr) args.get(0)).getName(), AggType.AVGINCLUDEEMPTY.getIndex());
        env.checkFunAndMemberRefDim(setFun.getFunKey(), ((MdxMemberExpr) args.get(0)).getName());
        env.setRangeDataSetId(null);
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
