/*
 * Treats Long ids as empty when null or 0, and turns loosely typed values into Long ids that fall
 * back to 0, so a failed conversion also reads as empty.
 */
package kd.epm.eb.common.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Ids: null and 0 count as empty.
 */
public class IDUtils {

    public static boolean isEmptyLong(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isEmptyLong(id);
    }

    /**
     * Same test as isNotEmptyLong, so an id of 0 counts as null here as well.
     */
    public static boolean isNotNull(Long id) {
        return isNotEmptyLong(id);
    }

    /**
     * A number or numeric text as a Long; null, blank and unparsable text give 0.
     */
    public static Long toLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            // Other numeric types are truncated toward zero, e.g. 3.9 gives 3.
            return ((Number) value).longValue();
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return 0L;
        }
        try {
            // Text is trimmed first, so " 42 " gives 42; "12.5" or a value past the Long range
            // fails to parse and gives 0.
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
