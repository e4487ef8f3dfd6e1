/*
 * Stand-in for SQLCipher for Android: hands on to android.database.sqlite.SQLiteStatement.
 */
package net.sqlcipher.database;

public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement _statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        _statement = statement;
    }

    public long simpleQueryForLong() {
        try {
            return _statement.simpleQueryForLong();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void close() {
        _statement.close();
    }
}
