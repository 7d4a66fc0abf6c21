/*
 * Static check whether a dimension number equals the period dimension's number, "BudgetPeriod";
 * null gives false.
 */
package kd.epm.eb.common.dimension;

import kd.epm.eb.common.enums.SysDimensionEnum;

public class DimensionUtils {

    /** Whether the dimension is the period dimension. */
    public static boolean isPeriodNumber(String dimNumber) {
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber);
    }
}
