/*
 * Collects IKDQuery instances and maps of dimension number to view id for one request; the model
 * cache is passed in through its setter.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.query.IKDQuery;

/**
 * The queries of a request on one dataset, and the views (dimension number to view id) they use.
 */
public interface IOlapQuery {

    void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

    void addQuery(IKDQuery query);

    List<IKDQuery> getQueries();

    /** Adds the views; null adds none. */
    void addViews(Map<String, Long> views);

    Map<String, Long> getViews();
}
