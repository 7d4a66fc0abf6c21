/*
 * Helpers over dimension-to-members maps: merging one map into another, building such a map from
 * the columns of row arrays, and counting the member combinations a map spans.
 */
package kd.epm.eb.common.utils;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapUtils {

    /**
     * Adds every member of src into target, dimension by dimension. target gets its own sets, so
     * later changes to them never reach src.
     */
    public static void mergeMap(Map<String, Set<String>> src, Map<String, Set<String>> target) {
        mergeMapExcludeDims(src, target, null);
    }

    /**
     * As mergeMap, leaving out the dimensions in excludeDims.
     */
    public static void mergeMapExcludeDims(Map<String, Set<String>> src, Map<String, Set<String>> target, Set<String> excludeDims) {
        if (src == null) {
            return;
        }
        src.forEach((dim, members) -> {
            if (excludeDims != null && excludeDims.contains(dim)) {
                return;
            }
            // A dimension present in src always gets an entry in target, even when its member set
            // is null, so it then shows up with an empty set.
            Set<String> set = target.computeIfAbsent(dim, k -> new HashSet<>());
            if (members != null) {
                set.addAll(members);
            }
        });
    }

    /**
     * Dimension to the distinct values of its column over all rows (a header row included).
     */
    public static Map<String, Set<String>> relRowToMap(List<String[]> rows, List<String> dims) {
        // LinkedHashMap keeps the order of dims and LinkedHashSet keeps each column's first-seen
        // order; e.g. rows [A,X] and [B,X] with dims d1,d2 give d1={A,B} and d2={X}.
        Map<String, Set<String>> map = new LinkedHashMap<>(dims.size());
        for (int i = 0; i < dims.size(); i++) {
            Set<String> members = new LinkedHashSet<>();
            for (String[] row : rows) {
                // Null rows and rows too short for column i are skipped rather than failing; a
                // null cell is added as a null member.
                if (row != null && i < row.length) {
                    members.add(row[i]);
                }
            }
            map.put(dims.get(i), members);
        }
        return map;
    }

    /**
     * Size of the Cartesian product of the member sets: the product of their sizes.
     */
    public static BigInteger calcDescartes(Map<String, Set<String>> memberMap) {
        BigInteger count = BigInteger.ONE;
        for (Set<String> members : memberMap.values()) {
            // BigInteger keeps the product exact where a long could overflow; sizes 3, 4 and 2
            // give 24, an empty map gives 1, and a null set makes the count 0.
            count = count.multiply(BigInteger.valueOf(members == null ? 0 : members.size()));
        }
        return count;
    }
}
