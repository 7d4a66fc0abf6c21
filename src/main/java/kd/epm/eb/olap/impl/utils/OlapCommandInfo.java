/*
 * Immutable pair of a key and a select command, created only through the factory method. Neither
 * value is checked, so either may be null.
 */
package kd.epm.eb.olap.impl.utils;

import kd.bos.olap.dataSources.SelectCommandInfo;

/**
 * A query command with the key that names its query (and picks its views, see KDOlapRequestUtils).
 */
public class OlapCommandInfo {

    private final String key;
    private final SelectCommandInfo command;

    private OlapCommandInfo(String key, SelectCommandInfo command) {
        this.key = key;
        this.command = command;
    }

    /**
     * Stands in for the private constructor, so every instance is built through this one entry
     * point.
     */
    public static OlapCommandInfo of(String key, SelectCommandInfo command) {
        return new OlapCommandInfo(key, command);
    }

    public String getKey() {
        return key;
    }

    public SelectCommandInfo getCommand() {
        return command;
    }
}
