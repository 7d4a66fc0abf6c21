/*
 * Value types of a traced member, with a null-tolerant date check.
 */
package kd.epm.eb.common.enums;

/** The value type of a traced member. */
public enum RealDataType {
    BigDecimal, String, Date;

    public static boolean isDate(RealDataType type) {
        return type == Date;
    }
}
