// Stands in for the cube store (kd.bos.olap): in memory, one Cube per model, cube number and sandbox.
package kd.bos.olap.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CubeStore {

    private static final Map<String, Cube> CUBES = new ConcurrentHashMap<>();

    private static String key(Long modelId, String cube, String sandbox) {
        return modelId + "/" + cube + (sandbox == null ? "" : "/" + sandbox);
    }

    /** The cube; an empty one is made on first use, its dimensions are fixed by the first write. */
    public static Cube get(Long modelId, String cube) {
        return CUBES.computeIfAbsent(key(modelId, cube, null), k -> new Cube());
    }

    /** A sandbox is a named copy of the cube as it is now. */
    public static void createSandbox(Long modelId, String cube, String sandbox) {
        CUBES.put(key(modelId, cube, sandbox), get(modelId, cube).copy());
    }

    public static void dropSandbox(Long modelId, String cube, String sandbox) {
        CUBES.remove(key(modelId, cube, sandbox));
    }

    /** The sandbox of the cube, or null when it does not exist. */
    public static Cube getSandbox(Long modelId, String cube, String sandbox) {
        return CUBES.get(key(modelId, cube, sandbox));
    }

    public static boolean existSandbox(Long modelId, String cube, String sandbox) {
        return CUBES.containsKey(key(modelId, cube, sandbox));
    }
}
