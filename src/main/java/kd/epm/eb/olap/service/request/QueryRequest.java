/*
 * Plain holder of a cube read's parameters, with one getter and one setter per field and no
 * checks. Every field stays null until it is set, and collections are kept exactly as passed, not
 * copied, so changes the caller makes later are seen by the request.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cube read: members per dimension (their cross product), the dimensions to return (all of the
 * dataset's when empty), optional row/column member relations and views.
 */
public class QueryRequest {

    private Long modelId;
    private Long datasetId;
    /**
     * Keyed by dimension number, with the requested member numbers as values.
     */
    private Map<String, Set<String>> memberInfo;
    /**
     * Null or empty both leave the choice of dimensions to the reader of the request.
     */
    private List<String> selectDims;
    private List<String> rowMemberRelDims;
    /**
     * Member arrays of the row relation, read together with rowMemberRelDims; the column lists
     * below work the same way for columns.
     */
    private List<String[]> rowMemberRelList;
    private List<String> colMemberRelDims;
    private List<String[]> colMemberRelList;
    /**
     * Dimension number to view id. A dimension without an entry gets a null view id when looked
     * up.
     */
    private Map<String, Long> viewMap;
    /**
     * Null after the no-argument and three-argument constructors. AlgoCalcRequest sets it in every
     * constructor.
     */
    private Options options;

    public QueryRequest() {
    }

    /**
     * Sets only the model, dataset and members; selectDims, relations, views and options stay
     * null.
     */
    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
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

    public List<String> getSelectDims() {
        return selectDims;
    }

    public void setSelectDims(List<String> selectDims) {
        this.selectDims = selectDims;
    }

    public List<String> getRowMemberRelDims() {
        return rowMemberRelDims;
    }

    public void setRowMemberRelDims(List<String> rowMemberRelDims) {
        this.rowMemberRelDims = rowMemberRelDims;
    }

    public List<String[]> getRowMemberRelList() {
        return rowMemberRelList;
    }

    public void setRowMemberRelList(List<String[]> rowMemberRelList) {
        this.rowMemberRelList = rowMemberRelList;
    }

    public List<String> getColMemberRelDims() {
        return colMemberRelDims;
    }

    public void setColMemberRelDims(List<String> colMemberRelDims) {
        this.colMemberRelDims = colMemberRelDims;
    }

    public List<String[]> getColMemberRelList() {
        return colMemberRelList;
    }

    public void setColMemberRelList(List<String[]> colMemberRelList) {
        this.colMemberRelList = colMemberRelList;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }
}
