/*
 * Wraps a dimension short number in back quotes for MDX text; a null number gives `null`.
 */
package kd.epm.eb.olap.impl.utils;

/**
 * MDX text helpers.
 */
public class OlapUtils {

    /**
     * The MDX head of a dimension: its short number in back quotes, e.g. `Account`.
     */
    public static String handlerDimShortNum(String shortNumber) {
        return "`" + shortNumber + "`";
    }
}
