/*
 * Immutable wrapper around one engine Connection, which it exposes unchanged and never replaces.
 */
package kd.epm.eb.olap.impl.calc;

import kd.epm.eb.algo.olap.Connection;

/**
 * An MDX connection opened by AlgoMdxEngine, loaded with the cube of a rule calculation.
 */
public class AlgoConnection {

    private final Connection connection;

    public AlgoConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
