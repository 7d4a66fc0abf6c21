/*
 * Runs code blocks inline as lambdas and splits lists by a predicate.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Runs a block of code as a lambda, to keep its local variables to itself.
 */
public class LambdaUtils {

    public static void run(Runnable runnable) {
        // Runs at once on the calling thread; exceptions from the block propagate unchanged.
        runnable.run();
    }

    public static <T> T get(Supplier<T> supplier) {
        return supplier.get();
    }

    /**
     * Splits the list, keeping order: left holds the items the predicate accepts, right the rest.
     */
    public static <T> Pair<List<T>, List<T>> getMatchedAndNotMatchedListPair(List<T> list, Predicate<T> predicate) {
        List<T> matched = new ArrayList<>();
        List<T> notMatched = new ArrayList<>();
        // Each item is tested exactly once and both lists are new, so the input list is left
        // unchanged; an empty input gives two empty lists.
        for (T item : list) {
            (predicate.test(item) ? matched : notMatched).add(item);
        }
        return Pair.of(matched, notMatched);
    }
}
