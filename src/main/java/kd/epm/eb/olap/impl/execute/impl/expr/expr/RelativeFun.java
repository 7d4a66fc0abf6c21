/*
 * Expands the members produced by a child set expression into their leaf-level members within one
 * dimension, and on the account dimension narrows them to a single dataset. toMdx renders the
 * expansion as LeafDescendantsOrSelf with a dataset argument. toPanel renders the editable
 * display. doCheck validates nesting. analyzeRange computes the member numbers themselves. The
 * dataset comes first from the rule function stored under this node's funKey and otherwise from
 * the rule. toMdx stores its result in resolvedDatasetId, while analyzeRange resolves its own
 * filter independently.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class RelativeFun extends SetFun {

	/**
	 * Child set whose members are expanded. It is the only child reported to the tree.
	 */
	private SetFun setExpr;

	// 科目维度下解析出的数据集id，用于过滤成员
	private Long resolvedDatasetId;

	/**
	 * Wraps the single child in a fresh list, so SetFun.checkRuleEnlarge delegates enlargement
	 * checks to setExpr.
	 */
	public List<IExpress> getChildren() {
		return Lists.newArrayList(setExpr);
	}

	public void setSetExpr(SetFun setExpr) {
		this.setExpr = setExpr;
	}

	public SetFun getSetExpr() {
		return this.setExpr;
	}

	public Long getResolvedDatasetId() {
		return resolvedDatasetId;
	}

	@Override
	public String toMdx(Environment env) {
		// Only the account dimension resolves a dataset. For other dimensions the field is left as
		// it already was.
		if (SysDimensionEnum.Account.getNumber().equals(this.getDimNumber())) {
			Map<String, RuleFunction> functionMap = env.getFunctionMap();
			if (functionMap != null && this.getFunKey() != null) {
				RuleFunction ruleFunction = functionMap.get(this.getFunKey());
				if (ruleFunction != null) {
					this.resolvedDatasetId = RuleFunctionUtils.resolveDatasetIdFromRelationFunction(env.getModelCache(), ruleFunction);
				}
			}
			// Fallback order is the function's own dataset, then the rule's dataset, then 0. For
			// example, if the function resolves nothing and the rule's dataset is 123, the MDX
			// ends with ,'123').
			if (IDUtils.isEmptyLong(this.resolvedDatasetId)) {
				if (env.getRuleDto() != null) {
					this.resolvedDatasetId = env.getRuleDto().getDataSetId();
				}
			}
			if (this.resolvedDatasetId == null) {
				this.resolvedDatasetId = 0L;
			}
		}
		// Produces text such as LeafDescendantsOrSelf(<child mdx>,'0'). The child is rendered
		// first, so its own environment lookups happen before this string is assembled.
		return "LeafDescendantsOrSelf(" + this.setExpr.toMdx(env) + ",'" + this.resolvedDatasetId + "')";
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {

		List<ExprPanel> panels = Lists.newLinkedList();

		int seq = 0;

		// The opening and closing panels share funKey as their back-stage key, with seq 0 and 1.
		// Their panel keys are therefore funKey+"0" and funKey+"1", which lets a click on either
		// one locate this function.
		ExprPanel panel = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);

		Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());

		panel.addShowStringAndValue("@Relative(" + dimension.getName() + ",", null);
		// 设置panel穿透函数表达式的对应的funKey 和位置信息
		panel.addBackStageKeyAndSeq(this.getFunKey(), seq++);

		panels.add(panel);

		// Child panels sit between the opening "@Relative(<dimension name>," text and the closing
		// ")".
		panels.addAll(this.setExpr.toPanel(env));

		panel = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
		panel.addShowStringAndValue(")", null);

		panel.addBackStageKeyAndSeq(this.getFunKey(), seq);

		panels.add(panel);

		return panels;
	}

	@Override
	public void doCheck(CheckEnvironment env) {

		// Only allowed where the enclosing tool is a range function; anywhere else a range
		// exception is thrown.
		if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {//范围表达式
			ParseExceptionCatcher.throwRangeException();
		}

		String currentFunDimNumber = getDimNumber();
		// Records which dimension this function key refers to, so nested checks can compare
		// dimensions through getFunctionRefDimension.
		env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);

		IExpress parentExpress = env.getParentExpress();
		// A parent expression on a different dimension is rejected, and the error reports both
		// dimension numbers.
		if (parentExpress != null && !ParseUtils.isChildDimMatchParent(currentFunDimNumber, parentExpress, env.getFunctionRefDimension())) {
			String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress, env.getFunctionRefDimension());
			ParseExceptionCatcher.throwNestedDimMismatchException(parentDimNumber, this.getDimNumber());
		}

		// Makes this node the parent while its child is checked, then resets the parent to null
		// rather than restoring the previous one.
		env.setParentExpress(this);
		setExpr.doCheck(env);
		env.setParentExpress(null);
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		// Evaluates the child on a narrowed copy of the left range, then replaces this dimension's
		// entry in the child's result with the expanded leaf numbers.
		Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
		String dimNumber = getDimNumber();
		Map<String, Set<String>> childMap = setExpr.analyzeRange(newLeftRange, evaluator);
		Set<String> childMembers = childMap.get(dimNumber);

		IModelCacheHelper modelCache = evaluator.getModelCache();
		// A dimension with no view entry in the rule uses view id 0.
		Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);

		Long filterDatasetId = null;
		// Only the first rule function whose key equals funKey is used. If none resolves a
		// dataset, the rule's dataset applies. Unlike toMdx there is no fallback to 0, and for
		// non-account dimensions filterDatasetId stays null, which turns filtering off.
		if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
			List<RuleFunction> functions = evaluator.getRuleDto().getFunctions();
			if (functions != null) {
				List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());
				for (RuleFunction fun : functions) {
					if (this.getFunKey() != null && this.getFunKey().equals(fun.getFunctionKey())) {
						filterDatasetId = RuleFunctionUtils.resolveDatasetIdFromRelationFunction(modelCache, fun, allDatasets);
						break;
					}
				}
			}
			if (IDUtils.isEmptyLong(filterDatasetId)) {
				filterDatasetId = evaluator.getRuleDto().getDataSetId();
			}
		}

		Set<String> members = Sets.newLinkedHashSet();
		for (String childMember : childMembers) {
			// ALL_DETAIL asks the cache for the detail members under childMember in the chosen
			// view.
			List<Member> leafMembers = modelCache.getMember(dimNumber, viewId, childMember, RangeEnum.ALL_DETAIL.getIndex());
			for (Member m : leafMembers) {
				// A leaf is kept when there is no filter, when the member has no dataset, or when
				// its dataset matches. For example, with filter 5, a member in dataset 7 is
				// skipped and a member with an empty dataset is kept.
				if (filterDatasetId != null && IDUtils.isNotEmptyLong(m.getDatasetId()) && !filterDatasetId.equals(m.getDatasetId())) {
					continue;
				}
				members.add(m.getNumber());
			}
		}
		// Other dimensions in childMap pass through unchanged. The linked set keeps the order of
		// first appearance.
		childMap.put(dimNumber, members);
		return childMap;
	}
}
