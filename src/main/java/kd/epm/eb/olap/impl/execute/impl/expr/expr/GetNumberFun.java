/*
 * Function node that yields the number of one member of a dimension, built on a single wrapped
 * member expression. toMdx produces GetNumber(...) around the member's MDX, and toPanel emits
 * display segments whose first one carries a mock-calculated value. doCheck validates usage and
 * checks the member under a GetNumber context, and analyzeRange delegates a derived range to the
 * member.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class GetNumberFun extends SingleMemberExpr {

    private SingleMemberExpr memberExpr;


    /**
     * The dimension number is copied at call time, so it must already be set on this node.
     */
    public void setMemberExpr(SingleMemberExpr memberExpr) {
        memberExpr.setDimNumber(this.getDimNumber());
        this.memberExpr = memberExpr;
    }

    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    @Override
    public String toMdx(Environment env) {

        // Example: member MDX "M" becomes "GetNumber(M)".
        return "GetNumber(" + memberExpr.toMdx(env) +")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {

        // One mock calculation feeds both the environment's value map and the opening panel.
        String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));
        handleFuncValueMap(env, getFunKey(), funcValue,"@GetNumber(");


        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // Segment order is "@GetNumber(" (seq 0), the dimension name plus comma (seq 1), the
        // member's panels, and ")" (seq 2). Ids are the fun key followed by the seq.
        ExprPanel panel = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        panel.addShowStringAndValue("@GetNumber(", funcValue);
        panel.addBackStageKeyAndSeq(this.getFunKey(),seq++);
        panels.add(panel);

        ExprPanel panel1 = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());

        panel1.addShowStringAndValue(dimension.getName()+",",null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(),seq++);
        panels.add(panel1);

        panels.addAll(this.memberExpr.toPanel(env));

        ExprPanel panel2 = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")",null);
        panel2.addBackStageKeyAndSeq(this.getFunKey(),seq);
        panels.add(panel2);
        return panels;

    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String funcName = RuleFunctionEnum.GetNumber.getName();
        // Checks where this string function may be used, keyed by its enum name.
        checkStrFuncUsage(env, funcName);

        String currentFunDimNumber = this.getDimNumber();
        env.addFunRefDimension(this.getFunKey(),currentFunDimNumber);

        // The GetNumber context and this parent apply only while the member is checked. Both are
        // set back to null afterwards, so any earlier values are lost.
        env.setSpParentToolEnum(ToolEnum.GetNumber);
        env.setParentExpress(this);
        memberExpr.doCheck(env);
        env.setParentExpress(null);

        env.setSpParentToolEnum(null);
    }

    /**
     * Computes the derived range and returns the member's analysis of it.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {

        // 获取  新维度范围
        Map<String, Set<String>>  newLeftRange = getNewLeftRange(leftRange);
        // 左侧范围不变，发给右侧
        return memberExpr.analyzeRange(newLeftRange, evaluator);
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }

    /**
     * Always reports true for this node.
     */
    @Override
    public boolean checkRightHasNumber() {
        return true;
    }
}
