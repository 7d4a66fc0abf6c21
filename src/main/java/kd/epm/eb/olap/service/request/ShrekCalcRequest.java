/*
 * Carries the input for one rule calculation: model and dataset ids, the context members per
 * dimension, the rule, and a flag for writing a calculation log. memberInfo maps each dimension
 * name to a set of member id strings, as the example above shows. The only constructor requires
 * all five, and addLog is final, so it is fixed at creation while every other field has a setter.
 * Row-member parameters and two boolean switches are set afterwards.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * ex. memberInfo ：
 *          ‘{"Scenario":["1424535626822093824"],"Account":["1424535588591505408"],"ChangeType":["1424535606053857280"],"Company":["2033702897665150976"],"Currency":["2033702897665150976"]}’
 */
public class ShrekCalcRequest implements Serializable {

    private Long modelId;
    private Long datasetId;
    private Map<String, Set<String>> memberInfo;
    private RuleDto rule;
    /**
     * Final with no setter, so whether a log is written can only be chosen in the constructor.
     */
    private final boolean addLog;
    /**
     * Defaults to false until setRuleExecCommand is called.
     */
    private boolean ruleExecCommand;
    /**
     * Defaults to false; getExeCalcRealNum and isExeCalcRealNum both read this one field.
     */
    private boolean exeCalcRealNum;

    /**
     *  单据系统的行号传参
     */
    private List<String> rowMemberRelDims;
    /**
     * 单据系统的行号传参
     */
    private List<String[]> rowMemberRelList;

    /**
     *
     * @param modelId 模型id
     * @param datasetId 数据集id
     * @param memberInfo 上下文成员
     * @param ruleDto 计算公式
     * @param addLog 是否记录计算日志
     */
    public ShrekCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, RuleDto ruleDto, boolean addLog) {
        // Stores the map and rule as passed, without copying or null checks.
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
        this.rule = ruleDto;
        this.addLog = addLog;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public RuleDto getRule() {
        return rule;
    }

    public void setRule(RuleDto rule) {
        this.rule = rule;
    }

    public boolean isAddLog() {
        return addLog;
    }

    public boolean isRuleExecCommand() {
        return ruleExecCommand;
    }

    public void setRuleExecCommand(boolean ruleExecCommand) {
        this.ruleExecCommand = ruleExecCommand;
    }

    public boolean getExeCalcRealNum() {
        return exeCalcRealNum;
    }

    public void setExeCalcRealNum(boolean exeCalcRealNum) {
        this.exeCalcRealNum = exeCalcRealNum;
    }

    /**
     * Returns the same value as getExeCalcRealNum.
     */
    public boolean isExeCalcRealNum() {
        return exeCalcRealNum;
    }

    public List<String> getRowMemberRelDims() {
        return rowMemberRelDims;
    }

    public void setRowMemberRelDims(List<String> rowMemberRelDims) {
        this.rowMemberRelDims = rowMemberRelDims;
    }

    /**
     * Each entry is a String array; nothing here checks that its length matches rowMemberRelDims.
     */
    public List<String[]> getRowMemberRelList() {
        return rowMemberRelList;
    }

    public void setRowMemberRelList(List<String[]> rowMemberRelList) {
        this.rowMemberRelList = rowMemberRelList;
    }
}
