/*
 * Runs the plugin with storage.type mariadb against the server that the environment names. It then
 * opens the same tables with a second JdbcStorage to check that the approval was stored and that
 * init runs again on tables that already exist.
 */
package io.github.fendator.doorman.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.github.fendator.doorman.core.storage.Dialect;
import io.github.fendator.doorman.core.storage.JdbcStorage;

import java.nio.file.Path;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * storage.type mariadb against the server that DOORMAN_TEST_MARIADB_HOST, _PORT, _DATABASE, _USER
 * and _PASSWORD name (.ci/run starts one); skipped where no host is given.
 */
class MariaDbTest {

    @Test
    void joinAndApprovalOnMariaDbAndInitAgainOnTheSameTables(@TempDir Path folder) throws Exception {
        String host = System.getenv("DOORMAN_TEST_MARIADB_HOST");
        assumeTrue(host != null, "no MariaDB server given");
        // The port falls back to 3306; the other settings are read without defaults.
        String port = System.getenv().getOrDefault("DOORMAN_TEST_MARIADB_PORT", "3306");
        String database = System.getenv("DOORMAN_TEST_MARIADB_DATABASE");
        String user = System.getenv("DOORMAN_TEST_MARIADB_USER");
        String password = System.getenv("DOORMAN_TEST_MARIADB_PASSWORD");
        // A prefix unique to this run keeps its tables apart from those of earlier runs on the
        // same database.
        String prefix = "t" + System.currentTimeMillis() + "_";
        // Pairs of texts replaced in config.yml: storage type, table prefix, connection settings,
        // and metrics turned off.
        try (ServerHarness s = new ServerHarness(folder, "type: sqlite", "type: mariadb", "table-prefix: doorman_",
                "table-prefix: " + prefix, "host: localhost", "host: " + host, "port: 3306", "port: " + port,
                "database: minecraft", "database: " + database, "username: root", "username: " + user,
                "password: ''", "password: '" + password + "'", "metrics: true", "metrics: false")) {
            s.type("connect Alex").await("Alex could not join: Welcome, Alex!");
            s.type("doorman approve Alex").await("Alex was approved.");
            s.type("connect Alex").await("Alex joined the game");
        }
        String url = "jdbc:mysql://" + host + ":" + port + "/" + database;
        JdbcStorage storage = new JdbcStorage(() -> DriverManager.getConnection(url, user, password), Dialect.MYSQL, prefix);
        storage.init();
        // Finding the lower-case name returns Alex's member row, with Console as approver.
        assertEquals("Console", storage.findMemberByName("alex").orElseThrow().approvedBy());
    }
}
