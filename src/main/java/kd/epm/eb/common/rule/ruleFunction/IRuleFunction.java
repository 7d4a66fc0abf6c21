/*
 * Exposes a rule function's name and its keyed settings, either as the whole map or one value by
 * key.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

/**
 * A function configured on a rule, seen through its stored values.
 */
public interface IRuleFunction {

    String getFunctionName();

    /** The stored values by key; the map is mutable. */
    Map<String, Object> getAllVals();

    Object getValue(String key);
}
