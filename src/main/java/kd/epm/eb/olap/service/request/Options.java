/*
 * Holds query, calculation and save flags that travel with a request, plus view, year-member and
 * extra-parameter maps. The constructor sets defaults for seven boxed flags, and isReportExport
 * and isMobApprove default to false where they are declared. The boxed getters return whatever was
 * last set, including null, so callers that unbox them should expect that. saveZero is the flag
 * read by SaveBizTemplate.saveData when deciding whether zero values are written.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.utils.JSONUtils;

public class Options implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java serialization treating instances as the same class as
     * long as this value is unchanged.
     */
    private static final long serialVersionUID = -7158281699536715516L;

    /**
     * 是否使用算法代理聚合
     */
    private Boolean useAlgoAgg;

    /**
     * 是否使用第三方分析
     */
    private Boolean useAnalysis;
    /**
     * 切片配置
     */
    private AnalysisContext analysisContext;
    /**
     * 是否跳过可信
     */
    private Boolean skipTrust;
    /**
     * 分析视图的不排序查询
     */
    private Boolean isAnalysisView;
    /**
     * 查询是否需要权限过滤
     */
    private Boolean isNeedFilterRule;
    /**
     * 实时查询是否需要聚合
     */
    private Boolean isAgg;
    /**
     * 只计算
     */
    private Boolean onlyCalc;

    /**
     * 是否是从report导出
     */
    private Boolean isReportExport = false;

    /**
     * 是手机端
     */
    private Boolean isMobApprove = false;

    /**
     * 视图ID 的 Map
     */
    private Map<String, Long> viewMap;

    /**
     * 页面传过来的需要统一替换维度年份成员
     */
    private Map<String, String> bpMemberYearMap;

    /**
     *执行KSQL查询 是否联动展开
     */
    private boolean exeCalcRealNum;

    /**
     * 请求源
     */
    private String bizSource;

    /**
     * 执行额外参数
     */
    private Map<String, Object> extraParam;

    /**
     * Defaults to false, so a save whose options are left untouched ignores zero values unless the
     * write is incremental.
     */
    private boolean saveZero =false;//不是特殊情况，肯定不保存零


    /**
     * Permission filtering and aggregation default to on; the other five flags default to off.
     */
    public Options() {
        this.useAlgoAgg = false;
        this.useAnalysis = false;
        this.isAnalysisView = false;
        this.isNeedFilterRule = true;
        this.isAgg = true;
        this.onlyCalc = false;
        this.skipTrust = false;
    }

    public Boolean getUseAlgoAgg() {
        return useAlgoAgg;
    }

    public void setUseAlgoAgg(Boolean useAlgoAgg) {
        this.useAlgoAgg = useAlgoAgg;
    }

    public Boolean getUseAnalysis() {
        return useAnalysis;
    }

    public void setUseAnalysis(Boolean useAnalysis) {
        this.useAnalysis = useAnalysis;
    }

    public AnalysisContext getAnalysisContext() {
        return analysisContext;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    public Boolean getSkipTrust() {
        return skipTrust;
    }

    public void setSkipTrust(Boolean skipTrust) {
        this.skipTrust = skipTrust;
    }

    public Boolean getAnalysisView() {
        return isAnalysisView;
    }

    public void setAnalysisView(Boolean analysisView) {
        isAnalysisView = analysisView;
    }

    public Boolean getNeedFilterRule() {
        return isNeedFilterRule;
    }

    public void setNeedFilterRule(Boolean needFilterRule) {
        isNeedFilterRule = needFilterRule;
    }

    public Boolean getAgg() {
        return isAgg;
    }

    public void setAgg(Boolean agg) {
        isAgg = agg;
    }

    @Override
    public String toString() {
        // Only six flags and viewMap are printed; skipTrust, analysisContext, the year map,
        // bizSource, extraParam and the save flags are left out of the text.
        return "Options{" +
                "useAlgoAgg=" + useAlgoAgg +
                ", useAnalysis=" + useAnalysis +
                ", isAnalysisView=" + isAnalysisView +
                ", isNeedFilterRule=" + isNeedFilterRule +
                ", isAgg=" + isAgg +
                ", onlyCalc=" + onlyCalc +
                ", viewMap=" + JSONUtils.toString(viewMap) +
                '}';
    }

    /**
     * Takes a primitive, so onlyCalc can never become null through this setter and getOnlyCalc can
     * unbox it without failing.
     */
    public void setOnlyCalc(boolean onlyCalc) {
        this.onlyCalc = onlyCalc;
    }

    public boolean getOnlyCalc(){
        return onlyCalc;
    }

    public Boolean getReportExport() {
        return isReportExport;
    }

    public void setReportExport(Boolean reportExport) {
        isReportExport = reportExport;
    }

    public Boolean getMobApprove() {
        return isMobApprove;
    }

    public void setMobApprove(Boolean mobApprove) {
        isMobApprove = mobApprove;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String, String> getBpMemberYearMap() {
        return bpMemberYearMap;
    }

    public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
        this.bpMemberYearMap = bpMemberYearMap;
    }

    /**
     * Read by SaveBizTemplate only when the write is not incremental.
     */
    public boolean isSaveZero() {
        return saveZero;
    }

    public void setSaveZero(boolean saveZero) {
        this.saveZero = saveZero;
    }


    /**
     * Declared among the methods but set by the constructor to false like the other primitive
     * fields.
     */
    private boolean hasDimHead=false;//报表下的行是否仅有维度行

    public void setHasDimHead(boolean hasDimHead) {
        this.hasDimHead = hasDimHead;
    }

    public boolean isHasDimHead() {
        return hasDimHead;
    }

    /**
     * Both the field and the getter are primitive, so an unset value reads as false.
     */
    public boolean getExeCalcRealNum() {
        return exeCalcRealNum;
    }

    public void setExeCalcRealNum(boolean exeCalcRealNum) {
        this.exeCalcRealNum = exeCalcRealNum;
    }

    public String getBizSource() {
        return bizSource;
    }

    public void setBizSource(String bizSource) {
        this.bizSource = bizSource;
    }

    public Map<String, Object> getExtraParam() {
        return extraParam;
    }

    public void setExtraParam(Map<String, Object> extraParam) {
        this.extraParam = extraParam;
    }
}
