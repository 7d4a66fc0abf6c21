/*
 * Models a string function that takes a given number of characters from the right of a source
 * string. The source is either a member group, a nested string set function or a fixed string.
 * toMdx and getChildren both use one source, preferring dimGroup, then stringFun, then fixString,
 * while toPanel emits panels for every source that is set. doCheck validates usage and the nested
 * function under the Right tool context. checkRuleEnlarge and analyzeRange contribute no members
 * of their own.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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

/**
 * 返回右起给定的数目的字符的字符串
 * @Right(成员组, 字符串表达式, 整型表达式)
 * @Right(dimgroup,string, int)
 */
public class RightFun extends SingleMemberExpr {

	private MdxMemberExpr dimGroup;//成员组

	/**
	 * Nested string-producing set function. It is checked while the special parent tool is set to
	 * Right.
	 */
	private SetFun stringFun;

	private StringExpr fixString;

	/**
	 * Appended verbatim after a comma in both the MDX and the closing display panel.
	 */
	private Integer numLength;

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

	public Integer getNumLength() {
		return numLength;
	}

	public void setNumLength(Integer numLength) {
		this.numLength = numLength;
	}

	@Override
	public String toMdx(Environment env) {
		// The rule function is looked up by funKey. When it is missing, the output is just
		// "Right(,)" with no source and no length.
		RuleFunction ruleFunction = env.getFunctionMap().get(this.getFunKey());
		StringBuilder stringBuilder = new StringBuilder("Right(");
		if (ruleFunction == null) {
			stringBuilder.append(",)");
			return stringBuilder.toString();
		}
		if (dimGroup != null) {
			// 取当前的成员组
			Map<String, Object> allVal = ruleFunction.getAllVals();
			// The member group MDX is built from the function's stored DIMGROUP value rather than
			// from the dimGroup node, and is wrapped in Value(...).
			String dimGroupMdx = getDimRangeInfoToString(allVal, FunctionItemEnum.DIMGROUP.getKey(), ',', false, env);
			stringBuilder.append("Value(").append(dimGroupMdx).append(")");
		} else if (stringFun != null) {
			stringBuilder.append(stringFun.toMdx(env));
		} else if (fixString != null) {
			// A fixed string is quoted, giving for example Right('<text>',2) when numLength is 2.
			stringBuilder.append("'").append(fixString.toMdx()).append("'");
		}

		stringBuilder.append(",").append(numLength).append(")");
		return stringBuilder.toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		// The mock calculated value is registered under funKey and shown as the opening panel's
		// value.
		String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));
		String funKey = this.getFunKey();
		handleFuncValueMap(env, funKey, funcValue,"@Right(");

		List<ExprPanel> panels = Lists.newLinkedList();

		int seq = 0;

		ExprPanel panel = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);

		panel.addShowStringAndValue("@Right(", funcValue);
		// 设置panel穿透函数表达式的对应的funKey 和位置信息
		panel.addBackStageKeyAndSeq(this.getFunKey(), seq++);
		panels.add(panel);

		if (dimGroup != null) {
			// The member group panel text is rebuilt from the stored JSON by joining the
			// referenced member names with "|". For example, members A and B give "A|B" once the
			// trailing separator is trimmed.
			IRuleFunction ruleFunction = env.getFunctionMap().get(this.getFunKey());
			Map<String, Object> allVal = ruleFunction.getAllVals();
			String keyInfo = (String) allVal.get(FunctionItemEnum.DIMGROUP.getKey());
			FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
			String memberKey = dimGroup.getName();
			ExprPanel panel2 = new ExprPanel(memberKey, ExprPanelType.Member, true);
			List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
			StringBuilder stringBuilder = new StringBuilder();
			for (DimMemberPojo refDimMember : refDimMembers) {
				stringBuilder.append(refDimMember.getName()).append("|");
			}
			stringBuilder.setLength(stringBuilder.length() - 1);

			// The panel value comes from the rule member map under dimGroup's name, and is null
			// when that entry or its value is absent.
			Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
			ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
			String val = (ruleMemberBo != null && ruleMemberBo.getValue() != null) ? ruleMemberBo.getValue().toString() : null;
			panel2.addShowStringAndValue(stringBuilder.toString(), val);

			panels.add(panel2);
		}
		if (stringFun != null) {
			panels.addAll(stringFun.toPanel(env));
		}
		if (fixString != null) {
			panels.addAll(fixString.toPanel(env));
		}
		// The closing panel ",<numLength>)" uses seq 1, pairing it with the opening panel's seq 0
		// under the same back-stage key.
		String showString = "," + numLength + ")";
		ExprPanel panel3 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
		panel3.addShowStringAndValue(showString,null);
		panel3.addBackStageKeyAndSeq(this.getFunKey(), seq);
		panels.add(panel3);

		return panels;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		String funcName = RuleFunctionEnum.Right.getName();
		// Validates where a string function may be used before any child is checked.
		checkStrFuncUsage(env, funcName);

		// The Right context is set only around the nested string function and cleared before the
		// member group check, so that check runs without it.
		env.setSpParentToolEnum(ToolEnum.Right);

		if (stringFun != null) {
			env.setParentExpress(this);
			stringFun.doCheck(env);
			env.setParentExpress(null);
		}

		env.setSpParentToolEnum(null);

		if (dimGroup != null) {
			// 校验成员组
			checkDimGroup(env, funcName, FunctionItemEnum.DIMGROUP, this.getFunKey());
		}
	}

	/**
	 * Passes on a narrowed copy of the left range without adding members for any dimension.
	 */
	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		return getNewLeftRange(leftRange);
	}

	@Override
	public List<IExpress> getChildren() {
		// Reports a single child, chosen in the same priority order as toMdx.
		if (dimGroup != null) {
			return Lists.newArrayList(dimGroup);
		} else if (stringFun != null) {
			return Lists.newArrayList(stringFun);
		} else if (fixString != null) {
			return Lists.newArrayList(fixString);
		}
		return null;
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		RuleDto ruleDto = evaluator.getRuleDto();
		Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
		String dimNumber = getDimNumber();
		// When a nested string function reports no dimension to enlarge, the result is empty
		// without consulting the left members.
		if (stringFun != null) {
			Set<String> ruleEnlarge = stringFun.checkRuleEnlarge(evaluator);
			if (CollectionUtils.isEmpty(ruleEnlarge)) {
				return Sets.newLinkedHashSet();
			}
		}
		// Otherwise the enlargement is derived from the rule's left members on this dimension, and
		// a null result becomes an empty set.
		Set<String> strFuncRuleEnlarge = getStrFuncRuleEnlarge(leftMembers, dimNumber);
		if (strFuncRuleEnlarge != null) {
			return strFuncRuleEnlarge;
		}
		return Sets.newLinkedHashSet();
	}

	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.String;
	}

	@Override
	public boolean checkRightHasNumber(){
		return true;
	}
}
