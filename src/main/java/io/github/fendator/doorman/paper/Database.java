/*
 * Turns the storage settings into a HikariCP pool and pairs it with the SQL dialect that the
 * storage layer needs. The mysql flag is checked first, so when it is set the type string is never
 * looked at. Otherwise the type must equal "sqlite" exactly, or an IllegalArgumentException is
 * thrown before any pool exists. The caller owns the returned data source and must close it.
 */
package io.github.fendator.doorman.paper;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.github.fendator.doorman.core.storage.Dialect;

import java.io.File;

/// Opens the HikariCP pool for sqlite or mysql storage.
final class Database {

    private Database() {
    }

    record Opened(HikariDataSource dataSource, Dialect dialect) {
    }

    /**
     * Builds the configuration in full before constructing HikariDataSource, because the
     * constructor is where the pool starts and takes its settings.
     */
    static Opened open(PluginSettings.Storage s, File dataFolder) {
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("Doorman");

        Dialect dialect;
        if (s.mysql()) {
            hc.setDriverClassName("com.mysql.cj.jdbc.Driver");
            hc.setJdbcUrl("jdbc:mysql://" + s.host() + ":" + s.port() + "/" + s.database()
                    + "?useUnicode=true&characterEncoding=utf8"
                    + "&useSSL=false&allowPublicKeyRetrieval=true");
            hc.setUsername(s.username());
            hc.setPassword(s.password());
            hc.setMaximumPoolSize(s.poolSize());
            dialect = Dialect.MYSQL;
        } else if (s.type().equals("sqlite")) {
            // A single connection: SQLite serializes writes behind one lock anyway.
            dataFolder.mkdirs();
            hc.setDriverClassName("org.sqlite.JDBC");
            // The database file lives in the plugin data folder. That is why mkdirs runs first:
            // the driver cannot create the file inside a missing directory.
            hc.setJdbcUrl("jdbc:sqlite:" + new File(dataFolder, "doorman.db").getAbsolutePath());
            hc.setMaximumPoolSize(1);
            hc.addDataSourceProperty("journal_mode", "WAL");
            hc.addDataSourceProperty("busy_timeout", "5000");
            dialect = Dialect.SQLITE;
        } else {
            throw new IllegalArgumentException("Unknown storage.type '" + s.type() + "', use sqlite or mysql");
        }
        // This applies to both branches. A connection request waits at most 10 seconds before the
        // pool gives up.
        hc.setConnectionTimeout(10_000);

        return new Opened(new HikariDataSource(hc), dialect);
    }
}
