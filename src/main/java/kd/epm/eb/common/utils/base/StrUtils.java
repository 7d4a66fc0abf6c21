/*
 * Fills {} placeholders in a message pattern, one argument per placeholder.
 */
package kd.epm.eb.common.utils.base;

public class StrUtils {

    /**
     * Puts the arguments in place of the {} placeholders, in order. Placeholders without an
     * argument stay as they are.
     */
    public static String format(String pattern, Object... args) {
        if (pattern == null || args == null) {
            return pattern;
        }
        // The capacity allows about 16 characters per argument, which limits buffer growth.
        StringBuilder sb = new StringBuilder(pattern.length() + 16 * args.length);
        int from = 0;
        for (Object arg : args) {
            int at = pattern.indexOf("{}", from);
            // Arguments beyond the last placeholder are dropped; e.g. format("a{}b{}", 1) gives
            // "a1b{}" and format("x", 1, 2) gives "x". A null argument is written as "null".
            if (at < 0) {
                break;
            }
            sb.append(pattern, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(pattern.substring(from)).toString();
    }
}
