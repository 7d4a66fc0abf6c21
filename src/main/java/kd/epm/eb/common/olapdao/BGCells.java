/*
 * Static factories that turn store rows and MDX results into cell objects. Rows are decoded by
 * position through the object cache; MDX cells go through a caller function that also receives a
 * shared context of dataset dimensions and fixed members.
 */
package kd.epm.eb.common.olapdao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.utils.Tuple;

/**
 * Builds cells from store rows [value, member of each dimension...] and from MDX results.
 */
public class BGCells {

    public static BGCell of(Object[] row, List<String> dims, ObjectCache cache) {
        // LinkedHashMap keeps the map in dims order.
        Map<String, String> memberMap = new LinkedHashMap<>(dims.size());
        for (int i = 0; i < dims.size(); i++) {
            // Offset 1 skips the value column: dims [Account, Entity] with row [v, a, e] maps
            // Account to a and Entity to e; the cast makes a non-string member throw
            // ClassCastException.
            memberMap.put(dims.get(i), (String) cache.valueOf(row[i + 1]));
        }
        return new BGCell(memberMap, cache.valueOf(row[0]));
    }

    /**
     * Every cell of the result, converted by the function from (dataset dimension numbers, fixed
     * member of each fixed dimension) and the cell. The cells are built before this returns, so the
     * result may be closed afterwards.
     */
    public static <T> Collection<T> of(MdxResult result, List<FixMember> fixMembers, List<Dimension> datasetDims,
                                       BiFunction<Tuple<String[], Map<String, String>>, Cell, T> function) {
        String[] dims = datasetDims.stream().map(Dimension::getNumber).toArray(String[]::new);
        Map<String, String> fixed = new HashMap<>();
        // A later fix member for the same dimension replaces an earlier one.
        fixMembers.forEach(f -> fixed.put(f.getDimNumber(), f.getMemberNumber()));
        // One context object is shared by every call of the function.
        Tuple<String[], Map<String, String>> context = new Tuple<>(dims, fixed);
        List<T> cells = new ArrayList<>();
        for (Cell cell : result) {
            cells.add(function.apply(context, cell));
        }
        return cells;
    }
}
