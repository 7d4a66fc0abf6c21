// Stand-in for the platform's ORM helper: a deep copy of a data entity (the two flags are not used).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import java.util.Map;

public class OrmUtils {

    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(obj.getEntityName());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = clone((DynamicObject) v, onlyDbProperty, clearPrimaryKey);
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKey));
                }
                v = rows;
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }
}
