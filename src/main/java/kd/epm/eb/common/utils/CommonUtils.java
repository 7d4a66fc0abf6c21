package kd.epm.eb.common.utils;

import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.param.BgParamUtils;

public class CommonUtils {

    /**
     * Rule calculation time-out in milliseconds (parameter RULE_OUT_TIME, default 30 minutes).
     */
    public static long getRuleOutTime(Long modelId) {
        String value = BgParamUtils.loadParam("RULE_OUT_TIME");
        return value == null ? 30 * 60 * 1000L : Long.parseLong(value.trim());
    }

    /**
     * Whether rule calculation in the cube store passes row relations as an OR filter, in pages
     * (parameter OLAP_CALC_OR_FILTER, default off).
     */
    public static boolean getOlapCalcOrFilter() {
        return BgParamUtils.loadBooleanParam("OLAP_CALC_OR_FILTER", false);
    }

    /**
     * The setting of a field of a parameter entity: the entity row whose number is the field
     * name, its value converted to the type of the default. With no row the default is returned.
     */
    public static Object getMetaDataFieldDefaultValue(String entity, String field, Supplier<Object> defaultValue) {
        Object def = defaultValue.get();
        DynamicObject row = QueryServiceHelper.queryOne(entity, "number,value", new QFilter("number", "=", field).toArray());
        String value = row == null ? null : row.getString("value");
        if (value == null) {
            return def;
        }
        if (def instanceof Integer) {
            return Integer.valueOf(value.trim());
        }
        if (def instanceof Boolean) {
            return BgParamUtils.isTrue(value);
        }
        return value;
    }
}
