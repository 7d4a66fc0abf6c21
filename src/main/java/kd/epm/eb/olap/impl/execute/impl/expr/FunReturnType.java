/*
 * Lists the types an expression node can return and maps a metric's data type onto one of them.
 * Text is tested before date, and any other data type falls back to Numeric.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * Static type of an expression node.
 */
public enum FunReturnType {
    Numeric, String, Word, Date, Boolean, Member, MemberSet;

    /**
     * Type of a metric member's data type: text or enum gives String, date gives Date, any other
     * Numeric.
     */
    public static FunReturnType getType(java.lang.String datatype) {
        if (MetricDataTypeEnum.isString(datatype)) {
            return String;
        }
        if (MetricDataTypeEnum.isDate(datatype)) {
            return Date;
        }
        return Numeric;
    }
}
