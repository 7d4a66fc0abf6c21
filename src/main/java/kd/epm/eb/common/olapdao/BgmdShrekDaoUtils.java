/*
 * Supplies two converters that turn one store row, paired with its dimension numbers, into a cell.
 * The row holds the value in column 0 and one member per dimension after it.
 */
package kd.epm.eb.common.olapdao;

import java.util.Arrays;
import java.util.function.BiFunction;

import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.utils.Tuple;

/**
 * Converters from (dimension numbers, store row [value, members...]) to cells.
 */
public class BgmdShrekDaoUtils {

    public static BiFunction<Tuple<String[], Object[]>, ObjectCache, BGCell> getFunction() {
        return (t, cache) -> BGCells.of(t.value, Arrays.asList(t.key), cache);
    }

    public static BiFunction<Tuple<String[], Object[]>, ObjectCache, SimpleBgCell> getSimpleFunction() {
        return (t, cache) -> {
            String[] members = new String[t.key.length];
            for (int i = 0; i < members.length; i++) {
                // Member i sits at column i + 1, so the row needs one more column than there are
                // dimensions, and each cached entry must be a String.
                members[i] = (String) cache.valueOf(t.value[i + 1]);
            }
            return new SimpleBgCell(t.key, members, cache.valueOf(t.value[0]));
        };
    }
}
