/*
 * Carries the cells to save and their context: model and dataset ids, dimension members, view map
 * and options. SaveBizTemplate reads getDatas, getModelId and getOptions; a request with null or
 * empty datas makes it return an empty list. Options stays null unless set, which the save treats
 * as not saving zeros. Cells arrive either as BGCell datas or as simpleBgCells.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.SimpleBgCell;
import kd.epm.eb.common.utils.base.JsonUtils;

public class SaveRequest implements Serializable {

    private Long modelId;

    private Long datasetId;

    //参数一次只传一种
    private List<BGCell> datas;

    private List<SimpleBgCell> simpleBgCells;

    //dataSet包含的维度列表
    private List<FixMember> fixMemberList;

    /**
     * Defaults to true; SaveBizTemplate itself decides filtering from its write option, not from
     * this field.
     */
    private boolean validPerm = true;
    /**
     * 视图ID 的 Map
     */
    private Map<String, Long> viewMap;

    /**
     * Null until setOptions is called; neither constructor sets it.
     */
    private Options options;

    public SaveRequest() {
    }

    public SaveRequest(Long modelId, Long datasetId,  List<BGCell> datas) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.datas = datas;
    }

    /**
     * Same as the three-argument constructor, but also sets viewMap.
     */
    public SaveRequest(Long modelId, Long datasetId,  List<BGCell> datas, Map<String, Long> viewMap) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.datas = datas;
        this.viewMap = viewMap;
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

    public List<BGCell> getDatas() {
        return datas;
    }

    public void setDatas(List<BGCell> datas) {
        this.datas = datas;
    }

    public List<FixMember> getFixMemberList() {
        return fixMemberList;
    }

    public void setFixMemberList(List<FixMember> fixMemberList) {
        this.fixMemberList = fixMemberList;
    }

    public boolean isValidPerm() {
        return validPerm;
    }

    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public void setSimpleBgCells(List<SimpleBgCell> simpleBgCells){
        this.simpleBgCells = simpleBgCells;
    }

    public List<SimpleBgCell> getSimpleBgCells(){
        return simpleBgCells;
    }

    @Override
    public String toString() {
        // dataSize uses datas when present, else simpleBgCells, else 0, so a request with neither
        // prints 0; datasetId is labelled bizModelId here.
        return "modelId=" + modelId +
                ", bizModelId=" + datasetId +
                ", dataSize=" + ((this.datas!=null) ? (this.datas.size()) : (this.simpleBgCells!=null ? this.simpleBgCells.size() : 0)) +
                ", viewMap=" + JsonUtils.getJsonString(viewMap) +
                '}';
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }
}
