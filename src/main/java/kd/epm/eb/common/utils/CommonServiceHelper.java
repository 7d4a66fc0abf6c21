package kd.epm.eb.common.utils;

import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.exception.ExceptionUtils;

import com.google.common.collect.Lists;

public class CommonServiceHelper {

    public static String getStackTraceStr(Throwable throwable) {
        return ExceptionUtils.getStackTrace(throwable);
    }

    /**
     * Calls back once per element of the Cartesian product of the lists, in order, the first
     * list varying slowest. A callback returning true stops the walk.
     */
    public static <T> void buildDescartes(List<List<T>> lists, Function<List<T>, Boolean> callback) {
        for (List<T> combination : Lists.cartesianProduct(lists)) {
            if (Boolean.TRUE.equals(callback.apply(combination))) {
                return;
            }
        }
    }
}
