/*
 * Checks that rows saved through SaveServiceHelper come back from QueryServiceHelper filtered by a
 * combined QFilter. Five rows are saved, one is then updated by id, and the query must see that
 * update. Each row except the first fails exactly one clause of the filter, so each clause is
 * tested on its own.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class QueryServiceHelperTest {

    private static DynamicObject row(long model, String status, int retries) {
        DynamicObject row = new DynamicObject("test_log");
        row.set("model", model);
        row.set("executestatus", status);
        row.set("retrynumber", retries);
        return row;
    }

    @Test
    void queryReturnsExactlyTheSavedRowsThatMatch() {
        DynamicObject[] rows = {row(7L, "A", 0), row(7L, "B", 0), row(7L, "C", 0), row(8L, "A", 0), row(7L, "A", 2)};
        SaveServiceHelper.save(rows);
        // An update through the same call, as a retry pass writes its count back.
        DynamicObject update = new DynamicObject("test_log");
        // This relies on the save above having filled in the id of rows[1].
        update.set("id", rows[1].getLong("id"));
        update.set("retrynumber", 1);
        SaveServiceHelper.save(new DynamicObject[]{update});

        QFilter qf = new QFilter("model", "=", 7);
        qf.and("retrynumber", "<", 1);
        // Excluded rows: the second by its updated count (1 is not < 1), the third by status C,
        // the fourth by model 8, and the fifth by count 2.
        qf.and("executestatus", "in", Arrays.asList("A", "B"));
        DynamicObjectCollection found = QueryServiceHelper.query("test_log", "id, executestatus as status", qf.toArray());

        assertEquals(Arrays.asList(rows[0].getLong("id")), found.stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        assertEquals("A", found.get(0).getString("status"));
        // Only the two selected fields come back, and the second is under its alias.
        assertEquals(2, found.get(0).getValues().size());
    }
}
