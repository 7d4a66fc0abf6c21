// Stand-in for the platform's query service: reads the in-memory entity store that
// SaveServiceHelper.save fills. Fields are comma-separated, each optionally "field as alias".
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        Map<String, String> columns = new LinkedHashMap<>(); // alias -> field
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            columns.put(parts[parts.length - 1].trim(), parts[0].trim());
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : SaveServiceHelper.rows(entityName)) {
            if (!matches(row, filters)) {
                continue;
            }
            DynamicObject out = new DynamicObject(entityName);
            columns.forEach((alias, field) -> out.set(alias, row.get(field)));
            result.add(out);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }
}
