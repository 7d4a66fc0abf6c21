/*
 * Reads system parameters from the eb_global_param entity by number. loadParam fetches the raw
 * text, and the typed loaders interpret it, falling back to the caller's default.
 */
package kd.epm.eb.common.utils.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * System parameters: rows of eb_global_param (number, value). A parameter with no row, or whose
 * value cannot be read, takes the caller's default.
 */
public class BgParamUtils {

    private static final Log log = LogFactory.getLog(BgParamUtils.class);

    /**
     * The stored value of a parameter, or null when none is stored.
     */
    public static String loadParam(String key) {
        // queryOne takes a single row for the number; each call queries again, with no caching.
        DynamicObject row = QueryServiceHelper.queryOne("eb_global_param", "number,value",
                new QFilter("number", "=", key).toArray());
        return row == null ? null : row.getString("value");
    }

    /**
     * The stored int, kept within [min, max].
     */
    public static int loadIntParam(String key, int def, int min, int max) {
        String value = loadParam(key);
        if (value == null) {
            return def;
        }
        try {
            // Text is trimmed before parsing and then clamped: with min 1 and max 10, "25" gives
            // 10, "0" gives 1 and " 3 " gives 3. The default itself is returned as given, without
            // clamping.
            return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
        } catch (NumberFormatException e) {
            log.warn("param " + key + " is not an int: " + value);
            return def;
        }
    }

    public static boolean loadBooleanParam(String key, boolean def) {
        String value = loadParam(key);
        // Only a missing row falls back to def; a stored value that isTrue rejects, such as "yes",
        // gives false.
        return value == null ? def : isTrue(value);
    }

    /**
     * Whether a stored value means true: "true" in any case, or "1".
     */
    public static boolean isTrue(String value) {
        // value must not be null; it is trimmed, so " TRUE " counts as true while "2" does not.
        return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim());
    }
}
