/*
 * Decides from cheap checks on a rule's shape whether the rule can be evaluated by the OLAP engine
 * or must fall back to algorithmic calculation. check applies its tests in a fixed order, and the
 * first test that matches returns AlgoCalc. The tests are: a non-leaf rule, parsed functions,
 * certain function names or IF in the formula text, and, only when a package version check returns
 * false, a right-side account member whose dataset differs from the rule's data set. If no test
 * matches, the result is OlapCalc.
 */
package kd.epm.eb.olap.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.pkgversioncheck.PkgVersionCheckService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.enums.CheckResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 交叉校验规则，简单判断
 * 是否支持olap计算
 */
public class CheckRuleSimpleUtils {

    public static CheckResult check(IModelCacheHelper modelCache, RuleDto ruleDto) {
        Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
        List<RuleFunction> functions = ruleDto.getFunctions();
        String formulaString = ruleDto.getFormulaString();
        //非叶子规则
        if (ruleDto.getLeafFeature() == LeafFeature.NOTLEAF) {
            return CheckResult.AlgoCalc;
        }
        //是否有含函数的公式
        if (CollectionUtils.isNotEmpty(functions)) {
            return CheckResult.AlgoCalc;
        }
        // containsAny matches case-sensitively, so only these exact spellings with an opening
        // parenthesis trigger the fallback.
        if (StringUtils.containsAny(formulaString, "Max(", "Min(", "Year(", "Month(", "Date(", "PeriodShift(", "DateDif(","RoundUP(")) {
            return CheckResult.AlgoCalc;
        }
        String upperFormula = formulaString.toUpperCase();
        // Upper-casing makes this a plain substring test for IF in any letter case anywhere in the
        // formula text.
        if (upperFormula.contains("IF")) {
            return CheckResult.AlgoCalc;
        }
        // The account-dataset test runs only when this version check returns false, and it is
        // skipped otherwise.
        if (!PkgVersionCheckService.getInstance().checkPkgVersionOverOrDefault("kd.bos.olap.dataSources.MetadataCommandInfo", "2.7.2", false)) {
            //右表成员科目不在bizmodel中
            if (checkRightAccountMemberNotInBizModel(modelCache, ruleDto.getDataSetId(), rightMembers)) {
                return CheckResult.AlgoCalc;
            }
        }

        return CheckResult.OlapCalc;
    }

    private static boolean checkRightAccountMemberNotInBizModel(IModelCacheHelper modelCache, Long bizModelId,
                                                                Map<String, Map<String, Set<String>>> rightMembers) {
        for (Map.Entry<String, Map<String, Set<String>>> entry : rightMembers.entrySet()) {
            Map<String, Set<String>> value = entry.getValue();
            // Only the account dimension of each right-side entry is examined.
            Set<String> rightAccountMembers = value.get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isNotEmpty(rightAccountMembers)) {
                // Only the first account member in the set is looked up and stands for the whole
                // set.
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, rightAccountMembers.iterator().next());
                // A member not found in the cache does not count as outside the business model.
                if (member != null && !bizModelId.equals(member.getDatasetId())) {
                    return true;
                }
            }
        }
        return false;
    }
}
