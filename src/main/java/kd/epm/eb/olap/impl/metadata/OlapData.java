/*
 * Holds the data of one save: the modifier, business model and dataset ids, the dataset's
 * dimensions as a string array and as a map, and the cells. All of them are fixed at creation
 * through of().
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;

/**
 * The cells to save into a dataset, with the modifier and the dataset's dimensions.
 */
public class OlapData implements IOlapData {

    private final Long modifierId;
    private final Long busModelId;
    private final Long datasetId;
    private final String[] dimensions;
    private final Map<String, Dimension> dimensionMap;
    private final List<IKDCell> cells;

    /**
     * Private so that of() is the only way in; every field is final and set once.
     */
    private OlapData(Long modifierId, Long busModelId, Long datasetId, String[] dimensions, Map<String, Dimension> dimensionMap, List<IKDCell> cells) {
        this.modifierId = modifierId;
        this.busModelId = busModelId;
        this.datasetId = datasetId;
        this.dimensions = dimensions;
        this.dimensionMap = dimensionMap;
        this.cells = cells;
    }

    /**
     * Stores the given references as they are, with no copy or null check, so the caller's array,
     * map and list stay shared with this object.
     */
    public static IOlapData of(Long modifierId, Long busModelId, Long datasetId, String[] dimensions, Map<String, Dimension> dimensionMap, List<IKDCell> cells) {
        return new OlapData(modifierId, busModelId, datasetId, dimensions, dimensionMap, cells);
    }

    @Override
    public Long getModifierId() {
        return modifierId;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    @Override
    public Long getDatasetId() {
        return datasetId;
    }

    @Override
    public String[] getDimensions() {
        // Returns the same array that was passed in, so writing to it changes this object too.
        return dimensions;
    }

    public Map<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    @Override
    public List<IKDCell> getCells() {
        return cells;
    }
}
