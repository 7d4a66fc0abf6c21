/*
 * Serializes any value to JSON text with fastjson's default settings.
 */
package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
