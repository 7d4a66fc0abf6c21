/*
 * Keeps an AnalysisContext and a SaveDataContext in two separate ThreadLocals, so each thread sees
 * only what it set itself. Values stay on the thread until the clear methods remove them, which
 * matters when threads are pooled.
 */
package kd.epm.eb.common.olapdao;

/**
 * Thread-bound context of the store calls: the analysis slice and the save audit source.
 */
public class OlapContext {

    private static final ThreadLocal<AnalysisContext> ANALYSIS = new ThreadLocal<>();
    private static final ThreadLocal<SaveDataContext> SAVE_DATA = new ThreadLocal<>();

    public static AnalysisContext getAnalysisContext() {
        return ANALYSIS.get();
    }

    public static void setAnalysisContext(AnalysisContext context) {
        ANALYSIS.set(context);
    }

    public static void clearAnalysisContext() {
        ANALYSIS.remove();
    }

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE_DATA.set(context);
    }

    public static void clearSaveDataContext() {
        SAVE_DATA.remove();
    }
}
