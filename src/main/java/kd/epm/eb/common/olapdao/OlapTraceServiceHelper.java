/*
 * Holds one trace string per thread; setting it is public while reading it is package-private, so
 * only classes of this package can read it back.
 */
package kd.epm.eb.common.olapdao;

/**
 * The operation (rule numbers) that the store calls on this thread run for, shown in the logs.
 */
public class OlapTraceServiceHelper {

    private static final ThreadLocal<String> TRACE_OP_INFO = new ThreadLocal<>();

    public static void setTraceOpInfo(String traceOpInfo) {
        TRACE_OP_INFO.set(traceOpInfo);
    }

    static String getTraceOpInfo() {
        return TRACE_OP_INFO.get();
    }
}
