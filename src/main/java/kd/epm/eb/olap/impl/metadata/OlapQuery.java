/*
 * Collects what a query run on one dataset needs. Ids and dimensions come fixed from the
 * constructor. Queries, views and a model cache helper are added afterwards through the add
 * methods and the setter.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;

/**
 * The queries on one dataset of a business model.
 */
public class OlapQuery implements IOlapQuery {

    private final Long bizModelId;
    private final Long datasetId;
    private final String[] dimensions;
    private final Map<String, Dimension> dimensionMap;
    /**
     * Null until setModelCacheHelper is called; the constructor does not set it.
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * Queries keep the order they were added in, and duplicates are kept.
     */
    private final List<IKDQuery> queries = new ArrayList<>();
    /**
     * Collects views across addViews calls; a later map overwrites earlier entries with the same
     * key.
     */
    private final Map<String, Long> views = new HashMap<>();

    public OlapQuery(Long bizModelId, Long datasetId, String[] dimensions, Map<String, Dimension> dimensionMap) {
        this.bizModelId = bizModelId;
        this.datasetId = datasetId;
        this.dimensions = dimensions;
        this.dimensionMap = dimensionMap;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public String[] getDimensions() {
        return dimensions;
    }

    public Map<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    @Override
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    @Override
    public void addQuery(IKDQuery query) {
        queries.add(query);
    }

    @Override
    public List<IKDQuery> getQueries() {
        // Returns the live list, so additions made through it show up here too.
        return queries;
    }

    @Override
    public void addViews(Map<String, Long> views) {
        // A null map is ignored instead of failing.
        if (views != null) {
            this.views.putAll(views);
        }
    }

    @Override
    public Map<String, Long> getViews() {
        return views;
    }
}
