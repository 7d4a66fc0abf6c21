/*
 * Null-tolerant string checks and joining; the commons-lang3 class of the same name is called
 * fully qualified to avoid the clash.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * True for null and for a value whose text is blank.
     */
    public static boolean isBlankString(Object value) {
        // Works on any object through its toString, so a number is never blank.
        return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
    }

    public static String join(Collection<?> collection, String separator) {
        // A null collection gives null rather than an empty string.
        return collection == null ? null : org.apache.commons.lang3.StringUtils.join(collection, separator);
    }
}
