/*
 * Formats elapsed time for log messages.
 */
package kd.epm.eb.common.utils;

public class LogUtils {

    /**
     * Time elapsed since a System.nanoTime() value, in milliseconds, as text.
     */
    public static String use(long beginNanoTime) {
        // Integer division truncates, so 1,999,999 ns reads "1ms".
        return (System.nanoTime() - beginNanoTime) / 1000000L + "ms";
    }
}
