/*
 * Converts full-width characters to their half-width ASCII counterparts.
 */
package kd.epm.eb.common.utils;

public class ParseUtils {

    /**
     * Folds a full-width character (e.g. '（', '，', '＝') to its ASCII form; the ideographic space
     * becomes a space. Other characters are returned unchanged.
     */
    public static char toDBC(char c) {
        if (c == '\u3000') {
            return ' ';
        }
        if (c >= '\uFF01' && c <= '\uFF5E') {
            // The block U+FF01..U+FF5E lies exactly 0xFEE0 above ASCII 0x21..0x7E, e.g. U+FF08
            // minus 0xFEE0 is 0x28, '('.
            return (char) (c - 0xFEE0);
        }
        return c;
    }
}
