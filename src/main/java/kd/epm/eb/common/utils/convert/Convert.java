/*
 * Number conversions built on ConvertUtils.toDecimal.
 */
package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;

import kd.epm.eb.common.utils.ConvertUtils;

public class Convert {

    /**
     * A number or numeric text as int; null, blank or unparsable input gives 0.
     */
    public static int toInt(Object value) {
        BigDecimal decimal = ConvertUtils.toDecimal(value);
        // intValue drops the fraction, so "12.9" gives 12, and keeps only the low 32 bits when the
        // value is out of int range.
        return decimal == null ? 0 : decimal.intValue();
    }

    /**
     * Numeric text as BigDecimal; null, blank or unparsable text gives null.
     */
    public static BigDecimal toBigDecimal(String value) {
        return ConvertUtils.toDecimal(value);
    }
}
