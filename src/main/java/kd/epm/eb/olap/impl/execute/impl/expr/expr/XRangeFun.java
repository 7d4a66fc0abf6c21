/*
 * Models an XRange rule function that pairs a member set on its own dimension (setFun, tied to
 * getDimNumber()) with a member set on a second dimension (setFun2, tied to dimNumber2). The same
 * two children are rendered as an MDX call string, as editor panels, and as range and enlarge
 * results. doCheck validates nesting and requires the two dimensions to differ. When one side is
 * the Account dimension and its dataset can be found, the other dimension must belong to that
 * dataset. Each dimension number must be set before its child setter runs, because the setter
 * copies the number into the child.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;

public class XRangeFun extends SetFun {

	/**
	 * getRuleEnlarge 所需要的第一个参数
	 *
	 */
	private SetFun setFun;

	/**
	 * getRuleEnlarge 所需要的第二个参数
	 *
	 */
	private SetFun setFun2;

	/**
	 * getRuleEnlarge 所需要的第二个参数的维度 setFun2里涉及维度
	 *
	 */
	private String dimNumber2;

	@Override
	public List<IExpress> getChildren() {
		return Lists.newArrayList(setFun,setFun2);
	}

	/**
	 * Stamps the child with this function's first dimension number at assignment time, so
	 * setDimNumber must be called first.
	 */
	public void setSetFun(SetFun setFun){
		setFun.setDimNumber(getDimNumber());
		this.setFun = setFun;
	}

	public SetFun getSetFun(){
		return this.setFun;
	}

	public SetFun getSetFun2() {
		return setFun2;
	}

	/**
	 * Stamps the child with dimNumber2; calling this before setDimNumber2 passes null to the
	 * child.
	 */
	public void setSetFun2(SetFun setFun2) {
		setFun2.setDimNumber(getDimNumber2());
		this.setFun2 = setFun2;
	}

	public String getDimNumber2() {
		return dimNumber2;
	}

	public void setDimNumber2(String dimNumber2) {
		this.dimNumber2 = dimNumber2;
	}

	/**
	 * When dimNumber2 is null, only the dimensions collected by the superclass are returned.
	 */
	@Override
	public Set<String> collectCoveredDimensions(){
		Set<String> dims = super.collectCoveredDimensions();
		if (dimNumber2 != null) {
			dims.add(dimNumber2);
		}
		return dims;
	}

	/**
	 * Writes seven arguments in a fixed order: the two child sets, then the model id, a view id
	 * for each dimension, and the two dimension numbers, all single-quoted except the sets. For
	 * example, with model 7, no rule view map and dimensions Account and Entity, single-member
	 * children a and b give XRange({a},{b},'7','0','0','Account','Entity').
	 */
	@Override
	public String toMdx(Environment env) {
		StringBuilder sb = new StringBuilder();
		sb.append("XRange(");
		String setFunStr = setFun.toMdx(env);
		if(setFun instanceof SingleMemberExpr){
			setFunStr = "{" +setFunStr+ "}";
		}
		sb.append(setFunStr).append(",");

		String setFunStr2 = setFun2.toMdx(env);
		if(setFun2 instanceof SingleMemberExpr){
			setFunStr2 = "{" +setFunStr2+ "}";
		}
		sb.append(setFunStr2).append(",");

		Long modelId = env.getModelCache().getModelobj().getId();
		sb.append("'").append(modelId).append("'").append(",");

		// A view id of 0 is written when there is no rule DTO or view map, or when the map has no
		// entry or a null entry for the dimension.
		Map<String, Long> ruleViewMap = env.getRuleDto() != null ? env.getRuleDto().getViewMap() : null;
		Long viewId1 = ruleViewMap != null ? ruleViewMap.getOrDefault(getDimNumber(), 0L) : 0L;
		sb.append("'").append(viewId1 != null ? viewId1 : 0).append("'").append(",");
		// setFun2的维度
		Long viewId2 = ruleViewMap != null ? ruleViewMap.getOrDefault(getDimNumber2(), 0L) : 0L;
		sb.append("'").append(viewId2 != null ? viewId2 : 0).append("'").append(",");

		// xrange第一个参数的维度
		sb.append("'").append(getDimNumber()).append("'").append(",");

		// setFun2的维度
		sb.append("'").append(getDimNumber2()).append("'");

		sb.append(")");
		return sb.toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		int seq = 0;
		ExprPanel panel1 = new ExprPanel( getFunKey()+seq, ExprPanelType.String, false);
		Dimension dimension = env.getModelCache().getDimension(getDimNumber());
		panel1.addShowStringAndValue("@XRange("+ dimension.getName() +",", null);
		panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel1);

		panels.addAll(setFun.toPanel(env));

		ExprPanel panel2 = new ExprPanel( getFunKey()+ seq, ExprPanelType.String, false);
		Dimension dimension2 = env.getModelCache().getDimension(getDimNumber2());
		panel2.addShowStringAndValue("," + dimension2.getName() +",", null);
		panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel2);

		panels.addAll(setFun2.toPanel(env));

		ExprPanel panel3 = new ExprPanel( getFunKey()+ seq, ExprPanelType.String, false);
		panel3.addShowStringAndValue(")", null);
		panel3.addBackStageKeyAndSeq(getFunKey(), seq);
		panels.add(panel3);

		return panels;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		String funcName = RuleFunctionEnum.XRange.getName();
		ToolEnum parentToolEnum = env.getParentToolEnum();
		// 数学函数才能嵌套使用
		if(!ToolEnum.mathFunctionBoolean(parentToolEnum)) {
			ParseExceptionCatcher.throwMathException(funcName);
		}

		String currentFunDimNumber = getDimNumber();
		String currentFunDimNumber2 = getDimNumber2();
		if(currentFunDimNumber.equals(currentFunDimNumber2)){
			ParseExceptionCatcher.throwXRangeSameDimensionException();
		}
		// Each child is checked with its dimension registered under this function key and with
		// this function as parent express, which is cleared again afterwards.
		env.addFunRefDimension(getFunKey(), currentFunDimNumber);
		env.setParentExpress(this);
		setFun.doCheck(env);
		env.setParentExpress(null);

		env.addFunRefDimension(getFunKey(), currentFunDimNumber2);
		// Restores the parent tool that the first child's check may have changed, so both children
		// are checked under the same parent tool.
		env.setParentToolEnum(parentToolEnum);

		env.setParentExpress(this);
		setFun2.doCheck(env);
		env.setParentExpress(null);

		// The check runs in both directions, because either side may be Account.
		checkXRangeCrossDataset(env, funcName, currentFunDimNumber, setFun, currentFunDimNumber2);
		checkXRangeCrossDataset(env, funcName, currentFunDimNumber2, setFun2, currentFunDimNumber);
	}

	/**
	 * Does nothing unless sourceDim is Account and its dataset resolves. Otherwise targetDim must
	 * be a key of that dataset's dimension map. If it is not, the exception names the dimension by
	 * its display name, or by its number when the model cache has no such dimension.
	 */
	private void checkXRangeCrossDataset(CheckEnvironment env, String funcName,
	        String sourceDim, SetFun sourceSetFun, String targetDim) {
	    if (!SysDimensionEnum.Account.getNumber().equals(sourceDim)) {
	        return;
	    }
	    Long datasetId = resolveSetFunDatasetId(env, sourceSetFun);
	    if (!IDUtils.isNotEmptyLong(datasetId)) {
	        return;
	    }
	    Set<String> datasetDimSet = env.getModelCache().getDimensionMap(datasetId).keySet();
	    if (!datasetDimSet.contains(targetDim)) {
	        Dimension dim = env.getModelCache().getDimension(targetDim);
	        String dimName = dim != null ? dim.getName() : targetDim;
	        ParseExceptionCatcher.throwFuncDimNoInDatasetException(funcName, dimName);
	    }
	}

	/**
	 * Tries two sources in order. The first is the rule function registered under the child's
	 * function key, read through its relation function. The second, for a single member, is the
	 * dataset of that member found by number in the Account dimension. Returns null when neither
	 * gives a non-empty id.
	 */
	private Long resolveSetFunDatasetId(CheckEnvironment env, SetFun childSetFun) {
	    IModelCacheHelper modelCache = env.getModelCache();
	    if (childSetFun.getFunKey() != null) {
	        IRuleFunction ruleFunction = env.getFunctionMap().get(childSetFun.getFunKey());
	        if (ruleFunction != null) {
	            Long dsId = RuleFunctionUtils.resolveDatasetIdFromRelationFunction(
	                    modelCache, (RuleFunction) ruleFunction);
	            if (IDUtils.isNotEmptyLong(dsId)) {
	                return dsId;
	            }
	        }
	    }
	    if (childSetFun instanceof SingleMemberExpr) {
	        String memNumber = ((SingleMemberExpr) childSetFun).getMemNumber();
	        if (memNumber != null && !memNumber.isEmpty()) {
	            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, memNumber);
	            if (member != null && IDUtils.isNotEmptyLong(member.getDatasetId())) {
	                return member.getDatasetId();
	            }
	        }
	    }
	    return null;
	}

	/**
	 * Both children are analyzed against the same adjusted left range. The result is the first
	 * child's map, with the second dimension's entry replaced by the second child's members for
	 * that dimension, so other entries of the second map are not carried over.
	 */
	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
		Map<String, Set<String>> childMap = setFun.analyzeRange(newLeftRange, evaluator);
		String dimNumber2 = getDimNumber2();
		Map<String, Set<String>> childMap2 = setFun2.analyzeRange(newLeftRange, evaluator);
		Set<String> members = childMap2.get(dimNumber2);
		childMap.put(dimNumber2,members);
		return childMap;
	}

	/**
	 * Keeps only the combined enlarge dimensions that the evaluator knows; an empty or null
	 * combined set is returned unchanged.
	 */
	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator){
		Set<String> setFunDims = setFun.checkRuleEnlarge(evaluator);
		Set<String> setFun2Dims = setFun2.checkRuleEnlarge(evaluator);
		Set<String> ruleEnlarge = getRuleEnlarge(setFunDims, setFun2Dims);
		Set<String> dimNumbers = evaluator.getDimNumbers();
		if(CollectionUtils.isNotEmpty(ruleEnlarge)){
			ruleEnlarge.retainAll(dimNumbers);
		}
		return ruleEnlarge;
	}
}
