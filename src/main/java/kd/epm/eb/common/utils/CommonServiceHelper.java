package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class CommonServiceHelper {

    public static String getStackTraceStr(Throwable throwable) {
        return ExceptionUtils.getStackTrace(throwable);
    }

    /**
     * Calls back once per element of the Cartesian product of the lists, in order, the first
     * list varying slowest. A callback returning true stops the walk.
     */
    public static <T> void buildDescartes(List<List<T>> lists, Function<List<T>, Boolean> callback) {
        buildDescartes(lists, 0, new ArrayList<>(lists.size()), callback);
    }

    private static <T> boolean buildDescartes(List<List<T>> lists, int index, List<T> current, Function<List<T>, Boolean> callback) {
        if (index == lists.size()) {
            return Boolean.TRUE.equals(callback.apply(new ArrayList<>(current)));
        }
        for (T item : lists.get(index)) {
            current.add(item);
            boolean stop = buildDescartes(lists, index + 1, current, callback);
            current.remove(current.size() - 1);
            if (stop) {
                return true;
            }
        }
        return false;
    }
}
