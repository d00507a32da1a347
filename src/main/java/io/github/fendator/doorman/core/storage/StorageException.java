/*
 * JdbcStorage uses this unchecked wrapper to pass SQL failures to callers.
 */
package io.github.fendator.doorman.core.storage;

/** Wraps database failures. */
public final class StorageException extends RuntimeException {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
