/*
 * A mutable, serializable holder of a read request; each property is null until set, and maps are
 * kept by reference, so caller and pojo share them.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A cell read request: the model, either one member or a member set per dimension, an optional
 * dataset, and whether members are expanded to their leaves.
 */
public class OlapPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;
    private Map<String, String> dimensionAndMemberNumberMap;
    /**
     * Dimension number to a set of member numbers; nothing here keeps it consistent with the
     * single-member map.
     */
    private Map<String, Set<String>> dimensionAndMemberNumberSetMap;
    /**
     * Null when the read is not tied to a dataset.
     */
    private Long dataSetId;
    /**
     * A Boolean, not a boolean: null means never set, as distinct from an explicit false.
     */
    private Boolean leafMemberBoolean;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Map<String, String> getDimensionAndMemberNumberMap() {
        return dimensionAndMemberNumberMap;
    }

    public void setDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap) {
        this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
    }

    public Map<String, Set<String>> getDimensionAndMemberNumberSetMap() {
        return dimensionAndMemberNumberSetMap;
    }

    public void setDimensionAndMemberNumberSetMap(Map<String, Set<String>> dimensionAndMemberNumberSetMap) {
        this.dimensionAndMemberNumberSetMap = dimensionAndMemberNumberSetMap;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Boolean getLeafMemberBoolean() {
        return leafMemberBoolean;
    }

    public void setLeafMemberBoolean(Boolean leafMemberBoolean) {
        this.leafMemberBoolean = leafMemberBoolean;
    }
}
