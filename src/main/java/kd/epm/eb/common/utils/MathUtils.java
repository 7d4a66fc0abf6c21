/*
 * Tests whether a loosely typed value is numerically zero.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;

public class MathUtils {

    /**
     * True when the value is a number, or numeric text, equal to zero.
     */
    public static boolean isZeroNumber(Object value) {
        if (value instanceof BigDecimal) {
            // signum ignores scale, so 0.00 counts as zero, which equals(BigDecimal.ZERO) would
            // reject.
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0d;
        }
        if (value instanceof String) {
            BigDecimal number = ConvertUtils.toDecimal(value);
            // Text that ConvertUtils.toDecimal cannot turn into a number comes back null and
            // counts as not zero; any other type is never zero.
            return number != null && number.signum() == 0;
        }
        return false;
    }
}
