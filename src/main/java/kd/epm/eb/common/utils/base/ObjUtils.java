/*
 * Null-preserving conversion of values to text.
 */
package kd.epm.eb.common.utils.base;

import java.math.BigDecimal;

public class ObjUtils {

    /**
     * The value as text: null stays null, decimals are written without exponent.
     */
    public static String getString(Object value) {
        if (value == null) {
            return null;
        }
        // toPlainString avoids scientific notation, e.g. a BigDecimal 1E+3 gives "1000" rather
        // than "1E+3".
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }
}
