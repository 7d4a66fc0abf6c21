/*
 * Builds a two-operand string concatenation function. Each side is one of three forms: a
 * dimension-group member reference, a nested string set function, or a fixed string. toMdx and
 * toPanel read the dimension-group details from the RuleFunction that the environment's function
 * map holds under getFunKey. doCheck checks the nested string functions inside a Concat tool
 * context, then checks the dimension groups. checkRuleEnlarge merges the enlargement sets of the
 * nested functions, and only when that merge is empty does it fall back to the left-hand members.
 * The return type is always String.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;

public class ConcatFun extends SingleMemberExpr {

    /**
     * First-side operands. toMdx uses the first non-null one in the order dimGroup, stringFun,
     * fixString, while toPanel and getChildren include every non-null one.
     */
    private MdxMemberExpr dimGroup;
    private SetFun stringFun;
    private StringExpr fixString;

    /**
     * Second-side operands, read with the same order and rules as the first side.
     */
    private MdxMemberExpr dimGroup2;
    private SetFun stringFun2;
    private StringExpr fixString2;

    public MdxMemberExpr getDimGroup() {
        return dimGroup;
    }

    public void setDimGroup(MdxMemberExpr dimGroup) {
        this.dimGroup = dimGroup;
    }

    public SetFun getStringFun() {
        return stringFun;
    }

    public void setStringFun(SetFun stringFun) {
        this.stringFun = stringFun;
    }

    public StringExpr getFixString() {
        return fixString;
    }

    public void setFixString(StringExpr fixString) {
        this.fixString = fixString;
    }

    public MdxMemberExpr getDimGroup2() {
        return dimGroup2;
    }

    public void setDimGroup2(MdxMemberExpr dimGroup2) {
        this.dimGroup2 = dimGroup2;
    }

    public SetFun getStringFun2() {
        return stringFun2;
    }

    public void setStringFun2(SetFun stringFun2) {
        this.stringFun2 = stringFun2;
    }

    public StringExpr getFixString2() {
        return fixString2;
    }

    public void setFixString2(StringExpr fixString2) {
        this.fixString2 = fixString2;
    }


    @Override
    public String toMdx(Environment env) {
        // The rule function supplies the stored member details that a dimension-group operand
        // needs.
        RuleFunction ruleFunction = env.getFunctionMap().get(this.getFunKey());
        final StringBuilder stringBuilder = new StringBuilder("Concat(");
        // 字符串取值方式解析
        if (ruleFunction == null) {
            // Without a registered rule function the result is always Concat(,), whatever operands
            // are set.
            stringBuilder.append(",)");
            return stringBuilder.toString();
        }
        if (dimGroup != null) {
            final Map<String, Object> allVal = ruleFunction.getAllVals();
            // 公式中引用的维度成员,返回的是维度编码
            final String dimGroupMdx = getDimRangeInfoToString(allVal, FunctionItemEnum.DIMGROUP.getKey(), ',', false, env);
            // A dimension group is rendered as Value(...) around the dimension codes it refers to.
            stringBuilder.append("Value(").append(dimGroupMdx).append(")");
        } else if (stringFun != null) {
            stringBuilder.append(stringFun.toMdx(env));
        } else if (fixString != null) {
            // A fixed string is wrapped in single quotes. For example, abc becomes 'abc'.
            stringBuilder.append("'").append(fixString.toMdx()).append("'");
        }
        // The comma always separates the sides, even when one is empty. For example, fixString a
        // with no second operand gives Concat('a',).
        stringBuilder.append(",");
        if (dimGroup2 != null) {
            final Map<String, Object> allVal = ruleFunction.getAllVals();
            // 公式中引用的维度成员,返回的是维度编码
            final String dimGroupMdx = getDimRangeInfoToString(allVal, FunctionItemEnum.DIMGROUP2.getKey(), ',', false, env);
            stringBuilder.append("Value(").append(dimGroupMdx).append(")");
        } else if (stringFun2 != null) {
            stringBuilder.append(stringFun2.toMdx(env));
        } else if (fixString2 != null) {
            stringBuilder.append("'").append(fixString2.toMdx()).append("'");
        }

        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // The mock value is computed and recorded in the panel environment before any panel is
        // built, and it is shown as the value of the opening panel.
        String funcValue = ObjUtils.getString(this.getFuncMockCalcValue(env));
        handleFuncValueMap(env, getFunKey(), funcValue, "@Concat(");

        List<ExprPanel> panels = Lists.newLinkedList();
        // Fixed panels use seq 0 for the opening, 1 for the comma and 2 for the closing. Operand
        // panels sit between them.
        int seq = 0;

        // 解析内容
        ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@Concat(", funcValue);
        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel1);

        if (dimGroup != null) {
            final IRuleFunction ruleFunction = env.getFunctionMap().get(this.getFunKey());
            final Map<String, Object> allVal = ruleFunction.getAllVals();
            final String keyInfo = (String) allVal.get(FunctionItemEnum.DIMGROUP.getKey());

            // The DIMGROUP item holds JSON that is read as a FormulaMemberPojo to list the
            // referenced members.
            final FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
            String memberKey = dimGroup.getName();
            ExprPanel panel2 = new ExprPanel(memberKey, ExprPanelType.Member, true);
            final List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
            StringBuilder stringBuilder = new StringBuilder();
            // Member names are joined with bars. For example, A and B become A|B+, and the
            // trailing bar is cut off on the next line.
            for (DimMemberPojo refDimMember : refDimMembers) {
                stringBuilder.append(refDimMember.getName()).append("|");
            }
            stringBuilder.setLength(stringBuilder.length() - 1);

            // add @current# info
            Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
            // The current value comes from the rule member map under the member's name and is null
            // when no entry or value exists.
            ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
            String val = (ruleMemberBo == null || ruleMemberBo.getValue() == null) ? null : ruleMemberBo.getValue().toString();
            panel2.addShowStringAndValue(stringBuilder.toString(), val);

            panels.add(panel2);
        }
        // Unlike toMdx, every non-null operand of the side adds its panels here.
        if (stringFun != null) {
            panels.addAll(stringFun.toPanel(env));
        }
        if (fixString != null) {
            panels.addAll(fixString.toPanel(env));
        }

        ExprPanel panel3 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(",", null);
        panel3.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel3);

        // Same member panel for the second side, read from the DIMGROUP2 item.
        if (dimGroup2 != null) {
            final IRuleFunction ruleFunction = env.getFunctionMap().get(this.getFunKey());
            final Map<String, Object> allVal = ruleFunction.getAllVals();
            final String keyInfo = (String) allVal.get(FunctionItemEnum.DIMGROUP2.getKey());

            final FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
            String memberKey = dimGroup2.getName();
            ExprPanel panel4 = new ExprPanel(memberKey, ExprPanelType.Member, true);
            final List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
            StringBuilder stringBuilder = new StringBuilder();
            for (DimMemberPojo refDimMember : refDimMembers) {
                stringBuilder.append(refDimMember.getName()).append("|");
            }
            stringBuilder.setLength(stringBuilder.length() - 1);
            // add @current# info
            Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
            ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
            String val = (ruleMemberBo == null || ruleMemberBo.getValue() == null) ? null : ruleMemberBo.getValue().toString();
            panel4.addShowStringAndValue(stringBuilder.toString(), val);

            panels.add(panel4);
        }
        if (stringFun2 != null) {
            panels.addAll(stringFun2.toPanel(env));
        }
        if (fixString2 != null) {
            panels.addAll(fixString2.toPanel(env));
        }

        // The closing panel takes the last seq, 2, without incrementing it.
        ExprPanel panel5 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel5.addShowStringAndValue(")", null);
        panel5.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel5);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        final String funcName = RuleFunctionEnum.Concat.getName();
        //返回字符类型，只能放于某些函数内
        checkStrFuncUsage(env, funcName);

        // The nested string function is checked with Concat as the special parent tool and this
        // node as parent. Both are cleared right after, so the second side starts fresh.
        env.setSpParentToolEnum(ToolEnum.Concat);
        if (stringFun != null) {//字符类型逻辑
            env.setParentExpress(this);
            stringFun.doCheck(env);
            env.setParentExpress(null);
        }
        env.setSpParentToolEnum(null);

        env.setSpParentToolEnum(ToolEnum.Concat);
        if (stringFun2 != null) {
            env.setParentExpress(this);
            stringFun2.doCheck(env);
            env.setParentExpress(null);
        }
        env.setSpParentToolEnum(null);


        // The dimension groups are checked after both string functions, each against its own
        // function item key.
        if (dimGroup != null) {
            checkDimGroup(env, funcName, FunctionItemEnum.DIMGROUP, getFunKey());
        }
        if (dimGroup2 != null) {
            checkDimGroup(env, funcName, FunctionItemEnum.DIMGROUP2, getFunKey());
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Only derives the left range. The operands add no members of their own.
        return getNewLeftRange(leftRange);
    }

    @Override
    public List<IExpress> getChildren() {
        // The filled operand of each side, in field order. With no operand set the result is null,
        // not an empty list.
        List<IExpress> children = Lists.newArrayList();
        if (dimGroup != null) {
            children.add(dimGroup);
        }
        if (stringFun != null) {
            children.add(stringFun);
        }
        if (fixString != null) {
            children.add(fixString);
        }
        if (dimGroup2 != null) {
            children.add(dimGroup2);
        }
        if (stringFun2 != null) {
            children.add(stringFun2);
        }
        if (fixString2 != null) {
            children.add(fixString2);
        }
        return children.isEmpty() ? null : children;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        RuleDto ruleDto = evaluator.getRuleDto();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();//左值公式维度的成员
        String dimNumber = getDimNumber();
        // Enlargement sets are collected per side and stay empty when a side has no string
        // function or its result is empty.
        Set<String> ruleEnlarge1 = new HashSet<>(16);
        if (stringFun != null) {
            Set<String> ruleEnlarge = stringFun.checkRuleEnlarge(evaluator);
            if (CollectionUtils.isNotEmpty(ruleEnlarge)) {
                ruleEnlarge1.addAll(ruleEnlarge);
            }
        }
        Set<String> ruleEnlarge2 = new HashSet<>(16);
        if (stringFun2 != null) {
            Set<String> ruleEnlarge = stringFun2.checkRuleEnlarge(evaluator);
            if (CollectionUtils.isNotEmpty(ruleEnlarge)) {
                ruleEnlarge2.addAll(ruleEnlarge);
            }
        }
        // The two sides are combined by getRuleEnlarge. A non-empty result wins over the
        // left-member fallback.
        Set<String> ruleEnlarge = getRuleEnlarge(ruleEnlarge1, ruleEnlarge2);
        if (CollectionUtils.isNotEmpty(ruleEnlarge)) {
            return ruleEnlarge;
        }

        // Falls back to the string-function enlargement for this dimension's left members. A null
        // result there becomes an empty set.
        Set<String> strFuncEnlarge = getStrFuncRuleEnlarge(leftMembers, dimNumber);
        if (strFuncEnlarge != null) {
            return strFuncEnlarge;
        }
        return Sets.newLinkedHashSet();
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }

    @Override
    public boolean checkRightHasNumber() {
        // Always reports that the right side holds a number.
        return true;
    }
}
