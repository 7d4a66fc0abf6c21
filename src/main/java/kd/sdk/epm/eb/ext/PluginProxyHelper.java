/*
 * Keeps one process-wide registry that maps an extension key to its registered plugin objects, and
 * builds typed views of it. register appends to a copy-on-write list, so a registration may run
 * while another thread iterates the list. init filters that list by type into a fresh list taken
 * at call time, so an existing helper never sees plugins registered later. runReplace and
 * callReplace walk that list in registration order.
 */
package kd.sdk.epm.eb.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The plugins registered under an extension key, called in registration order.
 */
public class PluginProxyHelper<T> {

    private static final Map<String, List<Object>> REGISTRY = new ConcurrentHashMap<>();

    private final List<T> plugins;

    private PluginProxyHelper(List<T> plugins) {
        this.plugins = plugins;
    }

    /**
     * Registers a plugin under an extension key (done by the host).
     */
    public static void register(String extKey, Object plugin) {
        // computeIfAbsent creates the list once per key. The same plugin registered twice is kept
        // twice and is called twice.
        REGISTRY.computeIfAbsent(extKey, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    /**
     * The plugins registered under the key that implement the type.
     */
    public static <T> PluginProxyHelper<T> init(Class<T> type, String extKey) {
        List<T> plugins = new ArrayList<>();
        // An unknown key yields no plugins and adds no entry to the registry.
        for (Object plugin : REGISTRY.getOrDefault(extKey, new ArrayList<>())) {
            if (type.isInstance(plugin)) {
                plugins.add(type.cast(plugin));
            }
        }
        return new PluginProxyHelper<>(plugins);
    }

    /**
     * Returns the helper's own list, not a copy.
     */
    public List<T> getPlugins() {
        return plugins;
    }

    /**
     * Runs the action on every plugin.
     */
    public void runReplace(Consumer<T> action) {
        // An exception from one plugin ends the loop, so the plugins after it do not run.
        plugins.forEach(action);
    }

    /**
     * The answers of the plugins, in order, leaving out null answers.
     */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            R result = call.apply(plugin);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }
}
