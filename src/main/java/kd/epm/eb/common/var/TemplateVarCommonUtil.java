/*
 * Tells period variables apart from ordinary members by number.
 */
package kd.epm.eb.common.var;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dimension.DimensionUtils;

public class TemplateVarCommonUtil {

    /**
     * True when the number names a period variable (an eb_periodvariable row) of the budget
     * period dimension rather than a member.
     */
    public static boolean checkIsVar(String memNumber, String dimNumber) {
        // The && short-circuits, so the eb_periodvariable lookup runs only for the period
        // dimension, and there it matches by number alone.
        return DimensionUtils.isPeriodNumber(dimNumber)
                && QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("number", "=", memNumber).toArray()) != null;
    }
}
