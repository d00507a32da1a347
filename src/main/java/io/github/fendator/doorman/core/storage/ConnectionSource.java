package io.github.fendator.doorman.core.storage;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out JDBC connections.
 */
@FunctionalInterface
public interface ConnectionSource {

    /**
     * Borrows a connection. The caller closes it.
     *
     * @throws SQLException if no connection can be obtained
     */
    Connection getConnection() throws SQLException;
}
