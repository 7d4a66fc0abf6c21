// Stands in for one cube of the cube store: cells keyed by member tuple, in the cube's dimension order.
package kd.bos.olap.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import com.google.common.collect.Lists;

public class Cube {

    private List<String> dims;
    private final Map<List<String>, Object> cells = new LinkedHashMap<>();

    /** The cube's dimensions, or null before the first write. */
    public synchronized List<String> getDims() {
        return dims;
    }

    /** Fixes the dimensions on the first write and returns those in force. */
    public synchronized List<String> initDims(List<String> writeDims) {
        if (dims == null) {
            dims = new ArrayList<>(writeDims);
        }
        return dims;
    }

    public synchronized Object get(List<String> tuple) {
        return cells.get(tuple);
    }

    /** Writes one cell (null clears it) and records it in the transaction when its value changed. */
    public synchronized void write(List<String> tuple, Object value, Transaction txn) {
        List<String> key = Arrays.asList(tuple.toArray(new String[0]));
        Object old = value == null ? cells.remove(key) : cells.put(key, value);
        if (txn != null && !same(old, value)) {
            txn.record(dims, key, value);
        }
    }

    /**
     * Rows [value, member of each selected dimension...]. rollUp gives, per dimension, the requested
     * members a stored member is read as, each with the sign it adds with (none: the cell is outside
     * the read). A cell is read at its own tuple, and a numeric cell that rollsUp allows is also
     * added, signed, into the other tuples it reaches; where such sums exist they win over stored
     * values. Cells landing on one selected tuple are summed.
     */
    public synchronized List<Object[]> read(List<Function<String, Map<String, Integer>>> rollUp, Predicate<List<String>> rollsUp,
                                            int[] select) {
        Map<List<String>, Object> stored = new LinkedHashMap<>();
        Map<List<String>, Object> sums = new LinkedHashMap<>();
        if (dims == null) {
            return new ArrayList<>();
        }
        for (Map.Entry<List<String>, Object> cell : cells.entrySet()) {
            List<String> key = cell.getKey();
            Object value = cell.getValue();
            boolean rolls = value instanceof Number && rollsUp.test(key);
            List<List<Map.Entry<String, Integer>>> targets = new ArrayList<>(dims.size());
            for (int i = 0; i < dims.size(); i++) {
                targets.add(new ArrayList<>(rollUp.get(i).apply(key.get(i)).entrySet()));
            }
            for (List<Map.Entry<String, Integer>> tuple : Lists.cartesianProduct(targets)) {
                List<String> out = new ArrayList<>(select.length);
                for (int i : select) {
                    out.add(tuple.get(i).getKey());
                }
                int sign = 1;
                boolean own = true;
                for (int i = 0; i < tuple.size(); i++) {
                    sign *= tuple.get(i).getValue();
                    own &= tuple.get(i).getKey().equals(key.get(i));
                }
                if (own) {
                    stored.merge(out, value, Cube::add);
                } else if (rolls) {
                    sums.merge(out, num(value).multiply(BigDecimal.valueOf(sign)), Cube::add);
                }
            }
        }
        stored.putAll(sums);
        List<Object[]> rows = new ArrayList<>(stored.size());
        stored.forEach((k, v) -> {
            Object[] row = new Object[k.size() + 1];
            row[0] = v instanceof Number ? num(v) : v;
            for (int i = 0; i < k.size(); i++) {
                row[i + 1] = k.get(i);
            }
            rows.add(row);
        });
        return rows;
    }

    private static Object add(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? num(a).add(num(b)) : a;
    }

    synchronized Cube copy() {
        Cube copy = new Cube();
        copy.dims = dims;
        copy.cells.putAll(cells);
        return copy;
    }

    private static BigDecimal num(Object o) {
        return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString());
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return num(a).compareTo(num(b)) == 0;
        }
        return Objects.equals(a, b);
    }
}
