// Stands in for the cube store's write transaction: the cells a write changed, with their new values.
package kd.bos.olap.store;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Transaction {

    private List<String> dims;
    private final Map<List<String>, Object> changes = new LinkedHashMap<>();

    synchronized void record(List<String> dims, List<String> tuple, Object value) {
        this.dims = dims;
        changes.put(tuple, value);
    }

    /** The cube's dimensions, in the order of each changed tuple. */
    public synchronized List<String> getDims() {
        return dims;
    }

    /** Changed tuple to its new value (null when the cell was cleared). */
    public synchronized Map<List<String>, Object> getChanges() {
        return new LinkedHashMap<>(changes);
    }
}
