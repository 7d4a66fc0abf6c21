/*
 * Thin wrappers over the platform query and save services for log rows: query passes entity, field
 * list and filters straight through, and updateLogs writes a whole batch in a single save call.
 */
package kd.epm.eb.common.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reads and updates the rule execution log entities.
 */
public class LogBillUtils {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, fields, filters);
    }

    /**
     * Saves the rows back by id, in one batch.
     */
    public static void updateLogs(List<DynamicObject> logs) {
        // An empty list skips the save call altogether; the list itself must not be null.
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }
}
