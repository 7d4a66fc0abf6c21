/*
 * Represents a member-lookup function on one dimension whose argument is a dimension-group
 * reference, a nested set function or a fixed string. toMdx reads the function's stored values
 * from the environment's function map by getFunKey and emits a MemberOfShowNumber call: the
 * argument, a set of the dimension's members in the rule's view, and that view's root member. For
 * Account, the member set is limited to one dataset. toPanel builds the editor text, including a
 * dataset display name, and doCheck validates nesting against the parent expression and whether
 * the dimension group's account member fits the chosen dataset. toMdx also writes datasetNumber as
 * a side effect when the dimension is Account.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;

public class MemberFun extends SingleMemberExpr
{
	private static final Log log = LogFactory.getLog(MemberFun.class);

	/**
	 * The three argument fields are tested in the order dimGroup, stringFun, fixString; toMdx and
	 * getChildren use only the first non-null one, while toPanel appends panels for every non-null
	 * one.
	 */
	private MdxMemberExpr dimGroup;
	private SetFun stringFun;
	private StringExpr fixString;
	/**
	 * Written by toMdx for the Account dimension when no DATASET value is stored, holding the
	 * number of the dataset of the rule's left account member.
	 */
	private String datasetNumber;

	public MdxMemberExpr getDimGroup()
	{
		return dimGroup;
	}

	public void setDimGroup(MdxMemberExpr dimGroup)
	{
		this.dimGroup = dimGroup;
	}

	public SetFun getStringFun()
	{
		return stringFun;
	}

	public void setStringFun(SetFun stringFun)
	{
		this.stringFun = stringFun;
	}

	public StringExpr getFixString()
	{
		return fixString;
	}

	public void setFixString(StringExpr fixString)
	{
		this.fixString = fixString;
	}

	public String getDatasetNumber()
	{
		return datasetNumber;
	}

	public void setDatasetNumber(String datasetNumber)
	{
		this.datasetNumber = datasetNumber;
	}

	@Override
	public String toMdx(Environment env)
	{
		RuleFunction ruleFunction = env.getFunctionMap().get(getFunKey());

		StringBuilder stringBuilder = new StringBuilder("MemberOfShowNumber(");
		// Without stored values for this function key, the output is just MemberOfShowNumber(,)
		// with no member set or root.
		if (ruleFunction == null)
		{
			stringBuilder.append(",)");
			return stringBuilder.toString();
		}

		if (dimGroup != null)
		{
			Map<String, Object> allVal = ruleFunction.getAllVals();
			// The stored dimension-group entry is rendered with ',' passed as separator and
			// wrapped in Value(...).
			String dimGroupMdx = getDimRangeInfoToString(allVal, FunctionItemEnum.DIMGROUP.getKey(), ',', false, env);
			stringBuilder.append("Value(").append(dimGroupMdx).append(")");
		}
		else if (stringFun != null)
		{		
			stringBuilder.append(stringFun.toMdx(env));
		}
		else if (fixString != null)
		{
			// A fixed string is quoted with single quotes, e.g. X becomes 'X'.
			stringBuilder.append("'").append(fixString.toMdx()).append("'");
		}

		// 获取选择的维度，然后获取该维度下的所有成员
		IModelCacheHelper modelCache = env.getModelCache();
		String dimNumber = getDimNumber();
		// Views are looked up by dimension number, and 0 is passed when the rule has no view entry
		// for this dimension.
		Long viewId = env.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L); // 视图ID

		Dimension dimension = modelCache.getDimension(dimNumber);
		
		// 当取维属性是科目，又没有指定数据集时，需要根据左侧的科目 取出数据集进行过滤
		Map<String, Object> allVal = ruleFunction.getAllVals();
		String datasetNumberStr = (String) allVal.get(FunctionItemEnum.DATASET.getKey());
		Long filterDatasetId;
		// A non-empty DATASET value is resolved to a dataset id; if resolution yields null,
		// getAllMemberMdx applies no dataset filter.
		if (datasetNumberStr != null && !datasetNumberStr.isEmpty()) {
			filterDatasetId = resolveDatasetIdByNumber(modelCache, env, datasetNumberStr);
		} else {
			// 取规则左侧科目成员所属的数据集
			String accountMemNum = env.getLeftMembers().get(SysDimensionEnum.Account.getNumber()).iterator().next();
			Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemNum);
			filterDatasetId = accountMember.getDatasetId();

			// Only for Account is the resolved dataset number kept on the expression.
			if (SysDimensionEnum.Account.getNumber().equals(dimNumber)){
				this.datasetNumber = modelCache.getDataSetNumberByDataSet(filterDatasetId);
			}
		}
		
		// Final layout is MemberOfShowNumber(<argument>,{m1,m2,...},<root>); e.g. fixed string X
		// with members a and b gives MemberOfShowNumber('X',{a,b},r), each member in ParseUtils
		// long-number form.
		stringBuilder.append(",").append(getAllMemberMdx(dimension, viewId, filterDatasetId)).append(",");
		stringBuilder.append(getRootMemberMdx(modelCache, viewId)).append(")");

		return stringBuilder.toString();
	}

	/**
	 * Joins the dimension's members for the view into a brace-enclosed, comma-separated MDX set.
	 * Only the Account dimension is filtered, keeping members whose datasetId equals
	 * filterDatasetId; a null filter keeps them all. An empty list yields {}.
	 */
	public String getAllMemberMdx(Dimension dimension, Long viewId, Long filterDatasetId)
	{
		List<Member> allMembers = dimension.getAllMembers(viewId);
		if (dimension.getNumber().equals(SysDimensionEnum.Account.getNumber()) && filterDatasetId != null){
			allMembers = allMembers.stream()
					.filter( e -> filterDatasetId.equals( e.getDatasetId()))
					.collect(Collectors.toList());
		}

		return allMembers.stream().map( item ->  ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item.getLongNumber())
		).collect( Collectors.joining(",","{","}"));
	}

	/**
	 * Renders the root member of this expression's own dimension for the view, using the same
	 * long-number form as the member set.
	 */
	public String getRootMemberMdx(IModelCacheHelper modelCache, Long viewId)
	{
		String dimNumber = getDimNumber();
		Dimension dimension = modelCache.getDimension(dimNumber);
		Member rootMember = modelCache.getRootMember(dimNumber, viewId);

		return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), rootMember.getLongNumber());
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env)
	{
		List<ExprPanel> panels = Lists.newLinkedList();

		int seq = 0;

		ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		Dimension dimension = env.getModelCache().getDimension(getDimNumber());

		IRuleFunction ruleFunction = env.getFunctionMap().get(getFunKey());

		// 取数集显示
		String datasetPart = "";
		String datasetStr = (String) ruleFunction.getAllVals().get(FunctionItemEnum.DATASET.getKey());
		
		// 科目维度未指定数据集时，显示规则左侧的数据集
		if ((datasetStr == null || datasetStr.isEmpty())
				&&  SysDimensionEnum.Account.getNumber().equals(getDimNumber())) {
			// Any failure while reading the rule's dataset is swallowed, so the panel still
			// renders without a dataset part.
			try {
				Long leftDatasetId = env.getRuleDto() != null ? env.getRuleDto().getDataSetId() : null;
				if (leftDatasetId != null) {
					datasetStr = env.getModelCache().getDataSetNumberByDataSet(leftDatasetId);
				}
			} catch (Exception ignore) {}
		}
		
		if (datasetStr != null && !datasetStr.isEmpty()) {
			// The dataset number is the fallback label; it is replaced by the dataset's name only
			// when a dataset with that number is listed for the rule's biz control range.
			String dsName = datasetStr;
			// 尝试从分配的取数集列表中找到显示名称
			try {
				Long bizModelId = env.getRuleDto() != null ? env.getRuleDto().getBizCtrlRangeId() : null;
				if (bizModelId != null) {
					List<Long> dsIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);
					for (Long dsId : dsIds) {
						Dataset ds = env.getModelCache().getDataSet(dsId);
						if (ds != null && datasetStr.equals(ds.getNumber())) {
							dsName = ds.getName();
							break;
						}
					}
				}
			} catch (Exception ignore) {}
			// E.g. dataset number DS01 named Sales gives the opening text @Member(<dimension
			// name>,Sales,.
			datasetPart = "," + dsName;
		}

		panel1.addShowStringAndValue("@Member(" + dimension.getName() + datasetPart + ",", null);
		panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel1);

		if (dimGroup != null)
		{
			Map<String, Object> allVal = ruleFunction.getAllVals();
			String keyInfo = (String) allVal.get(FunctionItemEnum.DIMGROUP.getKey());
			// The DIMGROUP value is JSON for a FormulaMemberPojo, and the panel shows the
			// referenced members' names joined by '|', e.g. A|B.
			FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
			String memberKey = dimGroup.getName();

			ExprPanel panel2 = new ExprPanel(memberKey, ExprPanelType.Member, true);

			List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
			StringBuilder stringBuilder = new StringBuilder();
			for (DimMemberPojo refDimMember : refDimMembers)
			{
				stringBuilder.append(refDimMember.getName()).append("|");
			}
			// Drops the trailing '|' left by the loop.
			stringBuilder.setLength(stringBuilder.length() - 1);

			Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
			ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);

			// The value shown comes from the rule member map under the dimGroup name; a missing
			// entry or a null value leaves it null.
			String val = ruleMemberBo == null || ruleMemberBo.getValue() == null ? null : ruleMemberBo.getValue().toString();
			panel2.addShowStringAndValue(stringBuilder.toString(), val);

			panels.add(panel2);
		}
		if (stringFun != null)
		{
			panels.addAll(stringFun.toPanel(env));
		}
		if (fixString != null)
		{
			panels.addAll(fixString.toPanel(env));
		}

		// seq is 1 here after the opening panel's increment.
		ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		panel3.addShowStringAndValue(")", null);
		panel3.addBackStageKeyAndSeq(getFunKey(), seq);
		panels.add(panel3);

		return panels;
	}

	// 维度与父表达式的维度不匹配时抛出异常，中断规则的继续校验
	@Override
	public void doCheck(CheckEnvironment env)
	{
		// Member is accepted only where the parent tool allows range functions; otherwise the
		// range exception stops the check.
		if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())){
			ParseExceptionCatcher.throwRangeException();
		}

		// Member的维度, 假设维度为 Product, 语法格式及含义为: Member(Product,产品配额,
		// Style|Gender|Channel), 其中维度名 Product 为必填项. 则 Member所属的维度为 Product
		// getDimNumber 获取该维度名值.
		String currentFunDimNumber = getDimNumber();

		// Records this dimension under the function key in the function-ref map, which the parent
		// comparison below receives.
		env.addFunRefDimension(getFunKey(), currentFunDimNumber);

		IExpress parentExpress = env.getParentExpress();
		if (parentExpress != null && !ParseUtils.isChildDimMatchParent(currentFunDimNumber, parentExpress, env.getFunctionRefDimension()))
		{
			String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress, env.getFunctionRefDimension());
			ParseExceptionCatcher.throwNestedDimMismatchException(parentDimNumber, getDimNumber());
		}

		if (stringFun != null)
		{
			// The nested set function is checked with this Member as its parent, and the parent is
			// then set to null rather than restored.
			env.setParentExpress(this);
			stringFun.doCheck(env);
			env.setParentExpress(null);
		}

		if (dimGroup != null)
		{
			checkDimGroup(env,RuleFunctionEnum.Member.getName(),FunctionItemEnum.DIMGROUP,getFunKey());
			checkDimGroupMatchDataset(env);
		}
	}

	/**
	 * Verifies that the account member referenced by the dimension group belongs to the effective
	 * dataset, and that this dataset holds the rule's main dimension. The effective dataset is the
	 * stored DATASET number, or, for the Account dimension only, the number of the environment's
	 * dataset. It returns without error when the function, dataset, group value, its Account
	 * reference or the account member is missing.
	 */
	private void checkDimGroupMatchDataset(CheckEnvironment env) {
		IRuleFunction ruleFunction = env.getFunctionMap().get(getFunKey());
		if (ruleFunction == null) {
			return;
		}
		Map<String, Object> allVal = ruleFunction.getAllVals();
		
		String datasetNumber = (String) allVal.get(FunctionItemEnum.DATASET.getKey());
		
		// 科目维度未指定数据集时，取规则左侧的数据集
		if ((datasetNumber == null || datasetNumber.isEmpty())
				&&  SysDimensionEnum.Account.getNumber().equals(getDimNumber())) {
			Long leftDatasetId = env.getDataSetId();
			if (leftDatasetId != null) {
				datasetNumber = env.getModelCache().getDataSetNumberByDataSet(leftDatasetId);
			}
		}
		
		if (datasetNumber == null || datasetNumber.isEmpty()) {
			return;
		}
		
		String dimGroupStr = (String) allVal.get(FunctionItemEnum.DIMGROUP.getKey());
		if (dimGroupStr == null || dimGroupStr.isEmpty()) {
			return;
		}
		
		FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(dimGroupStr, FormulaMemberPojo.class);
		
		// 取值表达式中的科目成员
		DimMemberPojo accountDimMemPojo = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
		if (accountDimMemPojo == null) {
			return;
		}
		
		IModelCacheHelper modelCache = env.getModelCache();
		Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountDimMemPojo.getNumber());
		if (accountMem == null) {
			return;
		}
		
		Long memberDatasetId = null;
		// Unlike toMdx, the number is matched against getAllDatasets of the whole model; no match
		// leaves memberDatasetId empty and skips both checks below.
		List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());
        for (Dataset ds : datasets) {
            if (datasetNumber.equals(ds.getNumber())) {
                memberDatasetId = ds.getId();
            	break;
            }
        }

		// 取数表达式中科目维的数据集，和Member函数中指定的数据集，不相等则报错 ,Member函数中不传时取规则左侧科目的数据集
		if ((IDUtils.isNotEmptyLong(memberDatasetId)) && (accountMem.getDatasetId() != null) && (!accountMem.getDatasetId().equals(memberDatasetId))) {
			throw new KDBizException(ParseExceptionCatcher.loadSameFactorCrossDataset());
		}


		// Member函数指定的数据集应包含主维度，主维度为科目时不校验(取数表达式中已经校验)
		String mainDimNumber = env.getMainDimNumber();
		// An Account main dimension is skipped here.
		if (IDUtils.isNotEmptyLong(memberDatasetId) && ! SysDimensionEnum.Account.getNumber().equals(mainDimNumber)) {
			Set<String> datasetDimSet = modelCache.getDimensionMap(memberDatasetId).keySet();
			if ( ! datasetDimSet.contains(mainDimNumber) ) {
				throw new KDBizException(ResManager.loadKDString("Member函数指定的数据集不包含主维度，请检查。",
						"ParseExceptionCatcher_78", "epm-eb-olap", new Object[0]));
			}
		}

	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator)
	{
		// The range is the left range passed through getNewLeftRange; the argument itself is not
		// analyzed.
		return getNewLeftRange(leftRange);
	}

	@Override
	public List<IExpress> getChildren()
	{
		// Returns a single child by priority, and null rather than an empty list when no argument
		// is set.
		if (dimGroup != null)
		{
			return Lists.newArrayList(dimGroup);
		}
		else if (stringFun != null)
		{
			return Lists.newArrayList(stringFun);
		}
		else if (fixString != null)
		{
			return Lists.newArrayList(fixString);
		}
		return null;
	}

	/**
	 * Reports this dimension as enlarging the rule unless the nested set function reports nothing,
	 * or the rule's left side has exactly one member of this dimension. E.g. two left members
	 * return {dim}, one returns an empty set, and none also returns {dim}.
	 */
	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator)
	{
		RuleDto ruleDto = evaluator.getRuleDto();
		Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();

		String dimNumber = this.getDimNumber();

		if (stringFun != null)
		{
			Set<String> ruleEnlarge = stringFun.checkRuleEnlarge(evaluator);
			if(CollectionUtils.isEmpty(ruleEnlarge)){
				return Sets.newLinkedHashSet();
			}
		}

		Set<String> leftMember = leftMembers.get(dimNumber);
		if(!CollectionUtils.isEmpty(leftMember) && leftMember.size() <= 1){
			return Sets.newLinkedHashSet();
		}
		return Sets.newHashSet(dimNumber);
	}

	/**
	 * Looks for a dataset with this number among those listed for
	 * modelCache.getBusModelByDataSet(bizModelId); a lookup error is logged and, like no match,
	 * returns null.
	 */
	private  Long resolveDatasetIdByNumber(IModelCacheHelper modelCache, Environment env, String datasetNumber) {
		Long bizModelId = env.getBizModelId();
		modelCache.getDimensionNums(bizModelId);
		try {
			List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(modelCache.getBusModelByDataSet(bizModelId));
			for (Long dsId : dataSetIds) {
				Dataset ds = modelCache.getDataSet(dsId);
				if (ds != null && datasetNumber.equals(ds.getNumber())) {
					return ds.getId();
				}
			}
		} catch (Exception e) {
			log.error("resolveDatasetIdByNumberError:", e);
		}
		return null;
	}
}
