/*
 * Looks up one boolean model parameter in eb_global_param by model id and the enum constant's
 * name.
 */
package kd.epm.eb.common.params;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Model parameters read from eb_global_param. */
public class ParamQueryServiceHelper {

    /** The parameter's value for the model; false when it is not stored. */
    public static boolean getBoolean(Long modelId, ParamEnum param) {
        // Both filters are required, so a parameter stored for another model never counts.
        DynamicObject row = QueryServiceHelper.queryOne("eb_global_param", "value",
                new QFilter("model", "=", modelId).and("number", "=", param.name()).toArray());
        return row != null && row.getBoolean("value");
    }
}
