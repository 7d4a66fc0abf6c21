package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * The trace view of the rule that writes a report cell: the rule, the left cell and one entry per
 * right item, each with its members and value.
 */
public class ReportShowBizRuleBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String formulaString;
    private String mainDimensionNum;
    /** The rule's functions. */
    private List<RuleFunction> function;
    private Long ruleDataSetId;
    private Long leftDataSetId;
    private Map<String, Set<String>> leftMemberCollect;
    private Map<String, Long> viewMap;
    private AnalysisContext analysisContext;
    private ReportShowBizRuleMemberBo leftMember;
    /** One per right item, in formula order. */
    private List<ReportShowBizRuleMemberBo> rightMembers;
    private RealDataType leftDataType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public String getMainDimensionNum() {
        return mainDimensionNum;
    }

    public void setMainDimensionNum(String mainDimensionNum) {
        this.mainDimensionNum = mainDimensionNum;
    }

    public List<RuleFunction> getFunction() {
        return function;
    }

    public void setFunction(List<RuleFunction> function) {
        this.function = function;
    }

    public Long getRuleDataSetId() {
        return ruleDataSetId;
    }

    public void setRuleDataSetId(Long ruleDataSetId) {
        this.ruleDataSetId = ruleDataSetId;
    }

    public Long getLeftDataSetId() {
        return leftDataSetId;
    }

    public void setLeftDataSetId(Long leftDataSetId) {
        this.leftDataSetId = leftDataSetId;
    }

    public Map<String, Set<String>> getLeftMemberCollect() {
        return leftMemberCollect;
    }

    public void setLeftMemberCollect(Map<String, Set<String>> leftMemberCollect) {
        this.leftMemberCollect = leftMemberCollect;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public AnalysisContext getAnalysisContext() {
        return analysisContext;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    public ReportShowBizRuleMemberBo getLeftMember() {
        return leftMember;
    }

    public void setLeftMember(ReportShowBizRuleMemberBo leftMember) {
        this.leftMember = leftMember;
    }

    public List<ReportShowBizRuleMemberBo> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(List<ReportShowBizRuleMemberBo> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public RealDataType getLeftDataType() {
        return leftDataType;
    }

    public void setLeftDataType(RealDataType leftDataType) {
        this.leftDataType = leftDataType;
    }
}
