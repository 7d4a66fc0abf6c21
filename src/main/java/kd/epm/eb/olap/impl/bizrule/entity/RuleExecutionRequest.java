/*
 * Holds the inputs of one rule-chain run: model and dataset ids, the triggering cells, an
 * execution type and, for a retry, the trace id of the earlier run; it only stores values and
 * checks none of them.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * A request to run the rule chain that the given cells trigger.
 */
public class RuleExecutionRequest implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long datasetId;
    /** The cells whose rule chain is run. */
    private List<BGCell> cells;
    /**
     * A free string; nothing here checks its value.
     */
    private String exeType;
    /** Trace id of the run this one retries. */
    private String retrySrcTraceid;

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

    public List<BGCell> getCells() {
        return cells;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show in the request.
     */
    public void setCells(List<BGCell> cells) {
        this.cells = cells;
    }

    public String getExeType() {
        return exeType;
    }

    public void setExeType(String exeType) {
        this.exeType = exeType;
    }

    public String getRetrySrcTraceid() {
        return retrySrcTraceid;
    }

    public void setRetrySrcTraceid(String retrySrcTraceid) {
        this.retrySrcTraceid = retrySrcTraceid;
    }
}
