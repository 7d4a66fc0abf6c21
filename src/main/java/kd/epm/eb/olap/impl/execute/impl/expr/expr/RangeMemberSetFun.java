/*
 * Builds a member set for one dimension from a range function in the rule, found by functionKey.
 * The function's "dimmemberrange" value is a Base64-serialized list of MemberCondition, each
 * naming a member and an integer range scope. Conditions flagged for removal are subtracted from
 * the union of the other conditions. toMdx turns the result into an MDX set of long-number
 * references, toPanel into display text, and analyzeRange into a map from the dimension to member
 * numbers. doCheck requires account ranges to stay within one dataset. toMdx and toPanel look the
 * function up in the environment's function map, and analyzeRange looks it up in the rule's
 * function list.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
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
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 构造一个范围的集合
 */
public class RangeMemberSetFun extends SetFun {

    /**
     * Key of the RuleFunction that carries the range definition; it is set only by the
     * constructor.
     */
    private String functionKey;

    @Override
    public List<IExpress> getChildren() {
        return null;
    }

    public RangeMemberSetFun(String functionKey) {
        this.functionKey = functionKey;
    }

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = this.getDimNumber();
        // A dimension without a view entry is looked up with view id 0.
        Long viewId = env.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(this.functionKey);
        String memberRange = (String) ruleFunction.getValue("dimmemberrange");
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberRange);
        Set<String> longMemberNumberStringSet = LambdaUtils.get(() -> {
            // Conditions whose removeBoolean is anything but TRUE, including null, count as
            // normal; the rest are removals.
            Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
            List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
            // Each condition is expanded by member number and its range, parsed as an int. The
            // LinkedHashSet drops duplicate long numbers and keeps first-seen order across
            // conditions.
            Set<String> normalLongMemberNumberStringSet = normalMemberConditionList.stream().map(item -> modelCache.getMember(dimNumber, viewId, item.getNumber(), Integer.parseInt(item.getRange())).stream().map(Member::getLongNumber).collect(Collectors.toSet())).flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));
            List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
            if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                return normalLongMemberNumberStringSet;
            }
            // Removals work on long numbers. For example, an include of A that expands to A, A1
            // and A2, together with a removal of A2, leaves A and A1.
            Set<String> removeLongMemberNumberStringSet = removeMemberConditionList.stream().map(item -> modelCache.getMember(dimNumber, viewId, item.getNumber(), Integer.parseInt(item.getRange())).stream().map(Member::getLongNumber).collect(Collectors.toSet())).flatMap(Collection::stream).collect(Collectors.toSet());
            normalLongMemberNumberStringSet.removeAll(removeLongMemberNumberStringSet);
            return normalLongMemberNumberStringSet;
        });
        // For the budget period dimension, the result is re-ordered by the dimension's sorted
        // member list, so periods come out in dimension order rather than condition order.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(this.getDimNumber())) {
            List<Member> allMembers = env.getModelCache().getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getAllMemberSort();
            List<Member> filter = Lists.newLinkedList();
            for (Member member : allMembers) {
                if (longMemberNumberStringSet.contains(member.getLongNumber())) {
                    filter.add(member);
                }
            }
            return filter.stream().map(item -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item.getLongNumber())).collect(Collectors.joining(",", "{", "}"));
        }
        // Other dimensions keep the order in which the conditions expanded.
        return longMemberNumberStringSet.stream().map(item -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item)).collect(Collectors.joining(",", "{", "}"));
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(this.functionKey);
        String memberRange = (String) ruleFunction.getValue("dimmemberrange");
        // The panel key comes from env.createKey, not from the function key.
        ExprPanel exprPanel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        if (StringUtils.isNotEmpty(memberRange)) {
            List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberRange);
            exprPanel.addShowStringAndValue(RuleFunctionUtils.getFunctionShowString(memberConditionList), null);
        } else {
            // An empty range value still produces one panel, with empty display text.
            exprPanel.addShowStringAndValue("", null);
        }
        return Lists.newArrayList(exprPanel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // 目前仅对科目范围作业务校验，其他维度未作校验
        String dimNumber = this.getDimNumber();
        // Only account ranges are validated; every other dimension passes without checks.
        if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            return;
        }
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, IRuleFunction> functionMap = env.getFunctionMap();
        IRuleFunction ruleFunction = functionMap.get(this.functionKey);
        String memberRange = (String) ruleFunction.getValue("dimmemberrange");
        if (StringUtils.isEmpty(memberRange))
            return;
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberRange);
        Long firstDataSetId = null;
        for (MemberCondition memberCondition : memberConditionList) {
            String memNumber = memberCondition.getNumber();
            // Members are looked up without a view, and numbers that do not resolve are ignored.
            Member member = modelCache.getMember(dimNumber, null, memNumber);
            if (member == null) {
                continue;
            }
            // The first resolved member fixes the dataset, and each later member must match it.
            // For example, datasets 10, 10 and 11 fail at the third member.
            if (firstDataSetId == null) {
                firstDataSetId = member.getDatasetId();
                continue;
            }
            if (!firstDataSetId.equals(member.getDatasetId())) {
                throw new KDBizException(ParseExceptionCatcher.loadSameFactorCrossDataset());
            }
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        String dimNumber = this.getDimNumber();
        HashMap<String, Set<String>> resultMap = new HashMap<>();
        //找到对应的函数
        List<RuleFunction> functions = evaluator.getRuleDto().getFunctions();
        // The first function in the rule's list whose key matches is used.
        Optional<RuleFunction> optional = functions.stream().filter(fun -> functionKey.equals(fun.getFunctionKey())).findFirst();
        if (!optional.isPresent()) {
            //没有匹配到,则认为返回本函数涉及的维度,但是不包含任何成员
            Set<String> members = Sets.newLinkedHashSet();
            resultMap.put(dimNumber, members);
            return resultMap;
        }
        IModelCacheHelper modelCache = evaluator.getModelCache();
        RuleFunction ruleFunction = optional.get();
        String memberRange = (String) ruleFunction.getValue("dimmemberrange");
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberRange);
        Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
        List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();

        // Unlike toMdx, each condition's own view id is used, and plain member numbers are
        // collected into an unordered set.
        Set<String> normalMemberNumberStringSet = normalMemberConditionList.stream().map(item -> modelCache.getMember(dimNumber, IDUtils.toLong(item.getViewId()), item.getNumber(), Integer.parseInt(item.getRange())).stream().map(BaseCache::getNumber).collect(Collectors.toSet())).flatMap(Collection::stream).collect(Collectors.toSet());
        resultMap.put(dimNumber, normalMemberNumberStringSet);

        List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
        if (CollectionUtils.isEmpty(removeMemberConditionList)) {
            return resultMap;
        }
        Set<String> removeMemberNumberStringSet = removeMemberConditionList.stream().map(item -> modelCache.getMember(dimNumber, IDUtils.toLong(item.getViewId()), item.getNumber(), Integer.parseInt(item.getRange())).stream().map(BaseCache::getNumber).collect(Collectors.toSet())).flatMap(Collection::stream).collect(Collectors.toSet());
        // The removal changes the set that is already stored in resultMap, so the returned map
        // reflects it.
        normalMemberNumberStringSet.removeAll(removeMemberNumberStringSet);
        return resultMap;
    }
}
