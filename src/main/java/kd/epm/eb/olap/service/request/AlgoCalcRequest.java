/*
 * Extends the plain query request with the rules to apply, a map of period shifts and a
 * ruleExecCommand flag. Every constructor sets options, and the two shorter constructors chain to
 * the full one with new Options().
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * A rule calculation over a member scope. Options default to new Options(), since the calculation
 * reads them unchecked.
 */
public class AlgoCalcRequest extends QueryRequest {

    private List<RuleDto> rules;
    /**
     * Null until setBpOffsetMemMap is called. The request keeps the map it is given, not a copy,
     * so entries added elsewhere are seen here too.
     */
    private Map<String, String> bpOffsetMemMap;
    /**
     * Defaults to false.
     */
    private boolean ruleExecCommand;

    public AlgoCalcRequest() {
        setOptions(new Options());
    }

    /**
     * No views are given, so viewMap stays null.
     */
    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this(modelId, datasetId, null, memberInfo, rules, new Options());
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo,
                           List<RuleDto> rules) {
        this(modelId, datasetId, viewMap, memberInfo, rules, new Options());
    }

    /**
     * options is stored as given, so passing null here leaves the request without options, unlike
     * the other constructors.
     */
    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo,
                           List<RuleDto> rules, Options options) {
        super(modelId, datasetId, memberInfo);
        setViewMap(viewMap);
        setOptions(options);
        this.rules = rules;
    }

    public List<RuleDto> getRules() {
        return rules;
    }

    public void setRules(List<RuleDto> rules) {
        this.rules = rules;
    }

    public Map<String, String> getBpOffsetMemMap() {
        return bpOffsetMemMap;
    }

    public void setBpOffsetMemMap(Map<String, String> bpOffsetMemMap) {
        this.bpOffsetMemMap = bpOffsetMemMap;
    }

    public boolean isRuleExecCommand() {
        return ruleExecCommand;
    }

    public void setRuleExecCommand(boolean ruleExecCommand) {
        this.ruleExecCommand = ruleExecCommand;
    }
}
