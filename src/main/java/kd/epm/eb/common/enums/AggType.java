/*
 * Aggregation kinds of a rule right item, each with a stored integer index.
 */
package kd.epm.eb.common.enums;

/** How a right item of a rule aggregates the cells it reads. */
public enum AggType {
    SUM(0), AVG(1), AVGINCLUDEEMPTY(2), MIN(3), PERIODSHIFT(4), XRANGE(5);

    private final int index;

    AggType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** The type with this index; SUM when none matches. */
    public static AggType getByIndex(Integer index) {
        for (AggType type : values()) {
            if (index != null && type.index == index) {
                return type;
            }
        }
        return SUM;
    }

    /** Items that only the MDX engine can value (function aggregations). */
    public static boolean needAlgoCalc(AggType type) {
        return type != null && type != SUM;
    }
}
