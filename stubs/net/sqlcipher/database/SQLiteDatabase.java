/*
 * Stand-in for SQLCipher for Android, whose native code does not load on the JVM that hosts the
 * app here. Every call hands on to Android's own android.database.sqlite, which does the real
 * work. The passphrase is taken and not used: the databases are NOT encrypted.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

public class SQLiteDatabase {

    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    private final android.database.sqlite.SQLiteDatabase _db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        _db = db;
    }

    /** Nothing to load: Android's SQLite is already there. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String passphrase, CursorFactory factory) {
        return openDatabase(file.getPath(), passphrase, factory, android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    public static SQLiteDatabase openDatabase(String path, String passphrase, CursorFactory factory, int flags) {
        try {
            // Opens any file whatever passphrase is given, where SQLCipher fails with an error
            // when the file was not keyed with that passphrase.
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    /** The cursor's errors, such as reading a BLOB as a string, come as SQLiteException too. */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new CursorWrapper(_db.rawQuery(sql, selectionArgs)) {
                @Override
                public String getString(int columnIndex) {
                    try {
                        return super.getString(columnIndex);
                    } catch (android.database.sqlite.SQLiteException e) {
                        throw new SQLiteException(e);
                    }
                }
            };
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void execSQL(String sql) {
        execSQL(sql, new Object[0]);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            _db.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(_db.compileStatement(sql));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public boolean isReadOnly() {
        return _db.isReadOnly();
    }

    public void beginTransaction() {
        try {
            _db.beginTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void setTransactionSuccessful() {
        _db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            _db.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void close() {
        _db.close();
    }
}
