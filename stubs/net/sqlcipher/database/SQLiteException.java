/*
 * Stand-in for SQLCipher for Android, whose native code does not load on the JVM that hosts the
 * app here. Android's own errors of its SQLite reach the plugins as this exception.
 */
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
