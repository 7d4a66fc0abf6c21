package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Dimension views read from the entity store (eb_dimensionview). */
public class DimensionViewServiceHelper {
    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    /** Dimension id to (view number to view id). */
    public Map<Long, Map<String, Long>> queryDimViewMap(Long modelId) {
        Map<Long, Map<String, Long>> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id,dimension,number", new QFilter("model", "=", modelId).toArray())) {
            map.computeIfAbsent(row.getLong("dimension"), k -> new HashMap<>()).put(row.getString("number"), row.getLong("id"));
        }
        return map;
    }
}
