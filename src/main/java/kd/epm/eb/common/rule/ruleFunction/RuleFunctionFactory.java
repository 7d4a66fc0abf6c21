/*
 * Parses one stored JSON object into a RuleFunction or MemberRuleFunction and copies its key,
 * name, display text and settings.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * Builds rule functions from their stored JSON:
 * {@code {"functionKey":"F`Member`1","functionName":"Member","functionShowStr":"...","allVals":{...}}}.
 */
public class RuleFunctionFactory {

    public static RuleFunction fromJsonString(String json) {
        JSONObject object = JSON.parseObject(json);
        String functionName = object.getString("functionName");
        // A missing functionName gives null, which never equals Member's name, so a plain
        // RuleFunction results.
        RuleFunction function = RuleFunctionEnum.Member.getName().equals(functionName)
                ? new MemberRuleFunction() : new RuleFunction();
        function.setFunctionKey(object.getString("functionKey"));
        function.setFunctionName(functionName);
        function.setFunctionShowStr(object.getString("functionShowStr"));
        // Without allVals the default empty map stays. Otherwise values keep the types fastjson
        // gave them, and nested functions stored as strings stay unparsed until RuleFunctionUtils
        // reads them.
        JSONObject allVals = object.getJSONObject("allVals");
        if (allVals != null) {
            function.setAllVals(new LinkedHashMap<>(allVals));
        }
        return function;
    }
}
