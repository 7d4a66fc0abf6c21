// Stand-in for the platform's save service: the in-memory entity store (entity name -> rows) and
// its one write call.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveServiceHelper {
    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();
    private static long lastId;

    /**
     * Saves rows by their "id": a row whose id is stored already updates the fields it carries, any
     * other row is added. A row without an id gets a new one, set on the caller's row.
     */
    public static synchronized DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            List<DynamicObject> stored = STORE.computeIfAbsent(row.getEntityName(), k -> new ArrayList<>());
            long id = row.getLong("id");
            if (id == 0L) {
                id = ++lastId;
            }
            lastId = Math.max(lastId, id);
            row.set("id", id);
            DynamicObject target = null;
            for (DynamicObject s : stored) {
                if (s.getLong("id") == id) {
                    target = s;
                }
            }
            if (target == null) {
                target = new DynamicObject(row.getEntityName());
                stored.add(target);
            }
            target.getValues().putAll(row.getValues());
        }
        return rows;
    }

    /** The stored rows of an entity, for the query stand-in; callers must not change them. */
    public static synchronized List<DynamicObject> rows(String entityName) {
        return new ArrayList<>(STORE.getOrDefault(entityName, new ArrayList<>()));
    }
}
