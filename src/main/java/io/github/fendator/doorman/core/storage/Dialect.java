package io.github.fendator.doorman.core.storage;

/**
 * Database dialects Doorman knows how to write SQL for.
 */
public enum Dialect {

    /** SQLite. */
    SQLITE("INTEGER PRIMARY KEY AUTOINCREMENT", "TEXT"),

    /** MySQL. */
    MYSQL("BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY", "MEDIUMTEXT");

    /** Column definition of an auto-incrementing primary key. */
    final String autoIncrementPrimaryKey;

    /** A text column for long values. */
    final String longText;

    /**
     * Both strings are spliced into CREATE TABLE as written. The key definition must carry PRIMARY
     * KEY itself, because the table declares no separate key.
     */
    Dialect(String autoIncrementPrimaryKey, String longText) {
        this.autoIncrementPrimaryKey = autoIncrementPrimaryKey;
        this.longText = longText;
    }
}
