/*
 * Merges two member ranges per dimension without changing either input; an ignore-only range adds
 * nothing and a null range means no bound.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.face.IExpress;

/**
 * Combining the member ranges that analyzeRange returns (null means unbounded, a map holding only
 * "ignore" means nothing to calculate).
 */
public class RangeMapUtils {

    /**
     * Per dimension union of the two ranges, limited to dimensionNums. A dimension that only one
     * side bounds is unbounded in the union, so it is left out. An ignore-only side adds nothing.
     */
    public static Map<String, Set<String>> union(String[] dimensionNums, Map<String, Set<String>> a, Map<String, Set<String>> b) {
        // An unbounded side makes the whole union unbounded.
        if (a == null || b == null) {
            return null;
        }
        // Returns the other map itself, not a copy; when both sides are ignore-only, b comes back.
        if (isIgnore(a)) {
            return b;
        }
        if (isIgnore(b)) {
            return a;
        }
        // Example: dimensionNums [Entity, Account], a {Entity:[E1], Account:[A1]} and b
        // {Entity:[E2]} give {Entity:[E1, E2]}; keys outside dimensionNums are dropped.
        Map<String, Set<String>> result = new HashMap<>();
        for (String dim : dimensionNums) {
            Set<String> sa = a.get(dim);
            Set<String> sb = b.get(dim);
            if (sa != null && sb != null) {
                // a's members come first, then b's new ones, each member kept once.
                Set<String> set = new LinkedHashSet<>(sa);
                set.addAll(sb);
                result.put(dim, set);
            }
        }
        return result;
    }

    public static boolean isIgnore(Map<String, Set<String>> range) {
        // A map holding IGNORE plus any other key is not ignore-only.
        return range != null && range.size() == 1 && range.containsKey(IExpress.IGNORE);
    }
}
