/*
 * Metric data type codes stored as text, grouped by three static checks into numeric, string and
 * date kinds.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/** Data type codes of a metric member. */
public enum MetricDataTypeEnum {
    CURRENCY("1"), NUMBER("2"), RATE("3"), TEXT("4"), DATE("5"), ENUM("6");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * CURRENCY, NUMBER and RATE count as numeric, e.g. "3" gives true; null or an unknown code is
     * false in every check.
     */
    public static boolean isNumber(String datatype) {
        return CURRENCY.index.equals(datatype) || NUMBER.index.equals(datatype) || RATE.index.equals(datatype);
    }

    public static boolean isString(String datatype) {
        return TEXT.index.equals(datatype) || ENUM.index.equals(datatype);
    }

    public static boolean isDate(String datatype) {
        return DATE.index.equals(datatype);
    }
}
