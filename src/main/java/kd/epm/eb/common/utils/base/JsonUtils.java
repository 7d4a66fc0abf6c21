/*
 * Converts between objects and JSON with fastjson in both directions.
 */
package kd.epm.eb.common.utils.base;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

public class JsonUtils {

    public static String getJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T readValue(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /**
     * The Jackson TypeReference only carries the full generic type, so a target such as List<Foo>
     * keeps its element type when fastjson parses.
     */
    public static <T> T readValue(String json, TypeReference<T> type) {
        return JSON.parseObject(json, type.getType());
    }
}
