/*
 * Exposes encrypted SQLite databases to script callers, with each public method taking its
 * arguments as a JSON string. A registry database holds one row per origin and name, giving each
 * database a numeric uid, a version and size metadata. openDatabase finds or inserts that row,
 * opens the file named after the uid with the caller's passphrase, and records the passphrase in
 * _databasesMap; later calls refuse ids not in that map. createTransaction opens a separate
 * connection for each transaction and stores it in _transactionsMap under a new id, which
 * beginTransaction, executeStatement, commitTransaction and rollbackTransaction then look up.
 * Results go back as JSON text in the inherited result field or through SNEngine callbacks, and a
 * successful commit or any rollback closes and forgets the connection.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.sencha.nimblekit.SNEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SQLite extends SNW3CAction {

    /**
     * JSON keys read from the argument objects that callers pass to the public methods.
     */
    private static final String PASSPHRASE          = "passphrase";
    private static final String NAME                = "name";
    private static final String VERSION             = "version";
    private static final String DISPLAY_NAME        = "displayName";
    private static final String ESTIMATED_SIZE      = "estimatedSize";
    private static final String CREATION_CALLBACK   = "creationCallback";
    private static final String DATABASE_ID         = "databaseId";
    private static final String READ_ONLY           = "readOnly";
    private static final String TRANSACTION_ID      = "transactionId";
    private static final String SQL_STATEMENT       = "sqlStatement";
    private static final String ARGUMENTS           = "arguments";
    private static final String CALLBACK            = "callback";
    private static final String SUCCESS             = "success";
    private static final String FAILURE             = "failure";

    private static final String TAG = SQLite.class.getSimpleName();

    /**
     * Created lazily by the first sharedInstance call, so the constructor opens the registry at
     * that point.
     */
    private static SQLite _instance = null;
    /**
     * Registry database; it stays null if the directory is missing or opening fails, and then
     * every database method below does nothing.
     */
    private SQLiteDatabase _databasesDb = null;
    /**
     * Maps a database id (the registry uid as decimal text) to the passphrase it was opened with.
     * It lives only in memory, so an id from an earlier run is refused until openDatabase runs
     * again in this process.
     */
    private HashMap<String,String> _databasesMap = null;
    /**
     * Open connections keyed by transaction id, held from createTransaction until a successful
     * commit or a rollback removes them.
     */
    private HashMap<String,SQLiteDatabase> _transactionsMap = null;
    /**
     * Pre-incremented when a transaction is created, so the first id is 1 and a uid of 0 means no
     * transaction was made.
     */
    private long _lastTransactionUid = 0;

    static {
        // Loads SQLCipher's native libraries once, when the class loads, using the engine's root
        // activity as the context; no database can be opened before this.
        SQLiteDatabase.loadLibs(SNEngine.instance().getRootActivity());
    }

    public static SQLite sharedInstance() {
        if ( _instance == null )
            _instance = new SQLite();
        return _instance;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
 	}
 	
    private SQLite() {

        File databasesDirectory = databasesDirectory();
        if ( databasesDirectory.isDirectory() ) {
            File databases = new File( databasesDirectory, ".databases.db" );
            // Existence must be checked before opening, because openOrCreateDatabase creates the
            // file and the table would then never be created.
            boolean shouldCreate = ! databases.exists();
            try {
                _databasesDb = SQLiteDatabase.openOrCreateDatabase( databases, null, null );
                if ( shouldCreate ) {
                    // uid is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; the same
                    // number names the per-database file.
                    String createQuery = "CREATE TABLE Databases " +
                          "(uid INTEGER PRIMARY KEY, "+
                          "origin TEXT, " +
                          "name TEXT, " +
                          "version TEXT, " +
                          "displayName TEXT, " +
                          "estimatedSize INTEGER)";
                     _databasesDb.execSQL( createQuery );
                }
            } catch( SQLiteException e ) {
            }
        }

        // The maps are created even when the registry failed to open, so the containsKey and get
        // calls below never meet a null map.
        _databasesMap = new HashMap<String,String>();
        _transactionsMap = new HashMap<String,SQLiteDatabase>();
        _lastTransactionUid = 0;
    }

    @Override
    protected void finalize () throws Throwable {
        for ( SQLiteDatabase db : _transactionsMap.values() ) {
            db.close();
        }
        _databasesDb.close();
        
        super.finalize();
    }

    /**
     * name, version, displayName and estimatedSize are required: a missing one makes getString or
     * getLong throw JSONException, which is only logged and leaves result unchanged.
     */
    public void openDatabase( String args ) {

        try {
            JSONObject  jsonObject      = new JSONObject( args );

            // The calling page's address; its scheme, host and port form the origin, so pages from
            // different origins get separate databases even when they use the same name.
            String      source          = jsonObject.optString( "__source" );
            String      passphrase      = jsonObject.optString( PASSPHRASE );
            String      name            = jsonObject.getString( NAME );
            String      version         = jsonObject.getString( VERSION );
            String      displayName     = jsonObject.getString( DISPLAY_NAME );
            long        estimatedSize   = jsonObject.getLong( ESTIMATED_SIZE );
            // Callback id; optInt gives 0 when the key is absent, which means no creation
            // callback.
            int         creationCallback= jsonObject.optInt( CREATION_CALLBACK );

            if ( _databasesDb != null ) {
                boolean versionError = false;
                boolean created = false;
                long databaseUid = 0;
                String resolvedVersion = null;
                try {
                    Uri uri = Uri.parse( source );
                    // Builds the origin key, e.g. scheme http, host h and port 8080 give
                    // "http_h_8080"; a missing host becomes empty and a missing port (-1) becomes
                    // 0. A null Locale applies no localization, so the port is written in plain
                    // digits.
                    String origin = String.format( (Locale) null, "%s_%s_%d",
                                    uri.getScheme(),
                                    uri.getHost() != null ? uri.getHost() : "",
                                    uri.getPort() != -1 ? uri.getPort() : 0 );

                    // check for existing database and version
                    String selectQuery = "SELECT uid, version FROM Databases " +
                                         "WHERE origin=? AND name=?";
                    Cursor cursor = _databasesDb.rawQuery( selectQuery, new String[] { origin, name } );
                    // Only the first matching row is used.
                    if ( cursor.moveToFirst() ) {
                        long currentUid         = cursor.getLong( 0 );
                        String currentVersion   = cursor.isNull( 1 ) ? null : cursor.getString( 1 );

                        // An empty requested version accepts whatever is stored; otherwise it must
                        // match exactly. E.g. requesting "1.0" against a stored "1.0" reuses the
                        // row, while against "2.0" or a NULL it sets versionError and nothing is
                        // opened.
                        if ( version != null && version.length() > 0 &&
                             ( currentVersion == null || version.compareTo( currentVersion ) != 0 ) ) {
                            versionError = true;
                        } else {
                            // use the same database, just update the display name and estimated size
                            try {
                                String updateQuery = "UPDATE Databases " +
                                                     "SET displayName=?, estimatedSize=? WHERE uid=?";

                                _databasesDb.execSQL( updateQuery, new Object[] { displayName, estimatedSize, currentUid } );
                                databaseUid = currentUid;
                                resolvedVersion = currentVersion;
                            } catch( SQLiteException e ) {
                                // databaseUid stays 0 here, so this error text is the result the
                                // caller gets.
                                result = new JSONStringer().object().key( "error" ).value( e.getMessage() ).endObject().toString();
                            }
                        }
                    } else {
                        // no database found, create a new one
                        try {
                            // With a creation callback the row is stored with an empty version,
                            // and that empty version is what the caller gets back; without one the
                            // requested version is stored.
                            String createVersion = ( creationCallback > 0 ) ? "" : version;

                            String insertQuery = "INSERT INTO Databases " +
                                        "(origin, name, version, displayName, estimatedSize) " +
                                        "VALUES (?, ?, ?, ?, ?)";

                            _databasesDb.execSQL( insertQuery, new Object[] { origin, name, createVersion, displayName, estimatedSize } );
                            created = true;
                            // last_insert_rowid on the registry connection is the uid just
                            // assigned; if that query fails it gives 0, which skips the open
                            // below.
                            databaseUid = lastInsertRowid( _databasesDb );
                            resolvedVersion = createVersion;
                        } catch( SQLiteException e ) {
                            result = new JSONStringer().object().key( "error" ).value( e.getMessage() ).endObject().toString();
                        }
                    }
                    cursor.close();

                    // Reached with a uid only when a row was reused or inserted; otherwise result
                    // keeps the update or insert error, or gets the version-mismatch message.
                    if ( databaseUid > 0 ) {
                        try {
                            String databaseId = Long.toString( databaseUid );
                            
                            File database = new File( databasesDirectory(), databaseId + ".db" );
                            // Opening once creates the file for a new uid; if the passphrase does
                            // not fit an existing file it throws SQLiteException. The connection
                            // is closed at once because every transaction opens its own.
                            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase( database, passphrase, null );
                            // Recorded only after the open succeeded, so an id whose passphrase
                            // failed stays unknown to the later calls.
                            _databasesMap.put( databaseId, passphrase );
                            
                            db.close();
                            
                            // E.g. {"id":"3","version":"1.0"}; the version is the stored one for a
                            // reused row and the inserted one for a new row.
                            JSONStringer jsonStringer = new JSONStringer()
                                                            .object()
                                                                .key( "id" ).value( databaseId )
                                                                .key( "version" ).value( resolvedVersion )
                                                            .endObject();
                            result = jsonStringer.toString();

                            // Fires only for a newly inserted row, after result is set, and passes
                            // no arguments.
                            if ( created && creationCallback > 0 )
                                SNEngine.instance().invokeCallback( creationCallback, null);
                        } catch ( SQLiteException e ) {
                            JSONStringer jsonStringer = new JSONStringer()
                                                            .object()
                                                                .key( "error" ).value( e.getMessage() )
                                                            .endObject();
                            result = jsonStringer.toString();
                        }
                    } else if ( versionError ) {
                        JSONStringer jsonStringer = new JSONStringer()
                                                        .object()
                                                            .key( "error" ).value( "Unable to open database: version mismatch" )
                                                        .endObject();
                        result = jsonStringer.toString();
                    }
                } catch( SQLiteException e ) {
                }
            }
        } catch ( JSONException e ) {
            Log.e( TAG, e.toString() );
        }
    }

    /**
     * result becomes the version as a JSON string, e.g. "\"1.0\"". A null stored version gives
     * "\"null\"".
     */
    public void getVersion( String args ) {
        try {
            JSONObject jsonObject = new JSONObject( args );
            String databaseId = jsonObject.getString( DATABASE_ID );

            if ( _databasesDb != null ) {
                // An id not opened in this process leaves result unchanged.
                if ( _databasesMap.containsKey( databaseId ) )
                    result = JSONObject.quote( String.valueOf( databaseVersion( databaseId ) ) );
            }
        } catch ( JSONException e ) {
            Log.e( TAG, e.toString() );
        }
    }

    /**
     * Overwrites the stored version without comparing it with the old one; result becomes "true"
     * on success and is unchanged for an unknown id or an SQL error.
     */
    public void setVersion( String args ) {
        try {
            JSONObject jsonObject = new JSONObject( args );
            String databaseId = jsonObject.getString( DATABASE_ID );
            String version = jsonObject.getString( VERSION );

            if ( _databasesDb != null ) {
                if ( _databasesMap.containsKey( databaseId ) ) {
                    try {
                        // Ids in _databasesMap come from Long.toString, so parsing them back gives
                        // the registry uid.
                        long databaseUid = Long.parseLong( databaseId );
                        String updateQuery = "UPDATE Databases " +
                                             "SET version=? WHERE uid=?";
                        _databasesDb.execSQL( updateQuery, new Object[] { version, databaseUid } );
                        result = "true";

                    } catch (SQLiteException e) {
                    }
                }
            }
        } catch ( JSONException e ) {
            Log.e( TAG, e.toString() );
        }
    }

    /**
     * Reports through callbacks rather than result: on success the success callback gets a
     * one-element JSON array holding the new id, e.g. ["4"]; on failure the failure callback gets
     * the error text in the same form.
     */
    public void createTransaction( String args ) {
        try {
            JSONObject jsonObject = new JSONObject( args );

            String databaseId   = jsonObject.getString( DATABASE_ID );
            // optBoolean gives false when readOnly is absent, so connections open read-write by
            // default.
            boolean readOnly    = jsonObject.optBoolean( READ_ONLY );
            int successCallback = jsonObject.getInt( SUCCESS );
            int failureCallback = jsonObject.getInt( FAILURE );

            if ( _databasesDb != null ) {
                if ( _databasesMap.containsKey( databaseId ) ) {
                    long transactionUid = 0;
                    String errorMessage = null;
                    SQLiteDatabase transactionDb = null;

                    try {
                        File database = new File( databasesDirectory(), databaseId + ".db" );
                        String passphrase = _databasesMap.get( databaseId );
                        // The passphrase recorded by openDatabase is needed here because each
                        // transaction opens the file anew.
                        transactionDb = SQLiteDatabase.openDatabase( database.getPath(),
                                                                     passphrase, null,
                                                                     readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE );
                        // The id is taken only after the open succeeded, so a failed open leaves
                        // transactionUid at 0 and the counter unchanged.
                        transactionUid = ++_lastTransactionUid;
                    } catch ( SQLiteException e ) {
                        errorMessage = "Could not create transaction: " + e.getMessage();
                    }

                    if ( transactionUid > 0 ) {
                        String transactionId = Long.toString( transactionUid );
                        _transactionsMap.put( transactionId, transactionDb );

                        JSONStringer jsonStringer = new JSONStringer()
                                                            .array()
                                                                .value( transactionId )
                                                           .endArray();

                        SNEngine.instance().invokeCallback( successCallback, jsonStringer.toString() );
                    } else {
                        if ( transactionDb != null )
                            transactionDb.close();

                        JSONStringer jsonStringer = new JSONStringer()
                                                            .array()
                                                                .value( errorMessage )
                                                            .endArray();

                        SNEngine.instance().invokeCallback( failureCallback, jsonStringer.toString() );
                    }
                }
            }
        } catch ( JSONException e ) {
            Log.e( TAG, e.toString() );
        }
    }

    /**
     * result null means success and a quoted string carries the error.
     */
    public void beginTransaction( String args ) {
        try {
            JSONObject jsonObject = new JSONObject( args );
            String transactionId = jsonObject.getString( TRANSACTION_ID );
            SQLiteDatabase transactionDb = _transactionsMap.get( transactionId );

            if ( _databasesDb != null && transactionDb != null ) {
                String errorMessage = null;

                // Read-only connections skip beginTransaction, so their statements run without an
                // explicit transaction and commit and rollback skip ending one too.
                if ( ! transactionDb.isReadOnly() ) {
                    try {
                        transactionDb.beginTransaction();
                    } catch (SQLiteException e) {
                        errorMessage = "Could not begin transaction: " + e.getMessage();
                    }
                }

                if ( errorMessage == null )
                    result = null;
                else
                    result  = "\"" + errorMessage + "\""; 
            }
        } catch ( JSONException e ) {
             Log.e( TAG, e.toString() );
        }
    }

    /**
     * Marks the transaction successful and ends it, which commits. Only when both steps succeed is
     * the connection closed and the id forgotten; on an error the id stays registered so
     * rollbackTransaction can still release it.
     */
    public void commitTransaction( String args ) {
        try {
             JSONObject jsonObject = new JSONObject( args );

             String transactionId = jsonObject.getString( TRANSACTION_ID );
             SQLiteDatabase transactionDb = _transactionsMap.get( transactionId );

             if ( _databasesDb != null && transactionDb != null ) {
                 String errorMessage = null;
                 
                 if ( ! transactionDb.isReadOnly() ) {
                     try {
                         transactionDb.setTransactionSuccessful();
                     } catch (SQLiteException e) {
                         errorMessage = "Could not commit transaction: " + e.getMessage();
                     } finally {
                         // The COMMIT itself can fail, e.g. on a deferred constraint.
                         try {
                             // Placed in finally so the transaction is ended even when marking it
                             // successful failed; the later error message wins.
                             transactionDb.endTransaction();
                         } catch (SQLiteException e) {
                             errorMessage = "Could not commit transaction: " + e.getMessage();
                         }
                     }
                 }

                 if ( errorMessage == null ) {
                     _transactionsMap.remove( transactionId );
                     transactionDb.close();

                     result = null;
                 } else {
                     result  = "\"" + errorMessage + "\"";
                 } 
             }
        } catch ( JSONException e ) {
             Log.e( TAG, e.toString() );
        }
    }

    public void rollbackTransaction( String args ) {
        try {
            JSONObject jsonObject = new JSONObject( args );

            String transactionId = jsonObject.getString( TRANSACTION_ID );
            // The callback id is required; it is invoked with no arguments once the connection is
            // closed.
            int callback = jsonObject.getInt( CALLBACK );
            SQLiteDatabase transactionDb = _transactionsMap.get( transactionId );

            if ( _databasesDb != null && transactionDb != null ) {
                // Ending without setTransactionSuccessful rolls back. The id is dropped and the
                // connection closed in every case. After a failed commit no transaction is left to
                // end, and closing the connection rolls back what SQLite still holds.
                try {
                    if ( ! transactionDb.isReadOnly() )
                        transactionDb.endTransaction();
                } catch ( IllegalStateException e ) {
                }

                _transactionsMap.remove( transactionId );
                transactionDb.close();
                
                SNEngine.instance().invokeCallback( callback, null );
            }
        } catch ( JSONException e ) {
             Log.e( TAG, e.toString() );
        }
    }

    /**
     * Runs one SQL statement on a transaction's connection. result becomes {insertId,
     * rowsAffected, names, rows}, where each row is an array of values in the order of names, or
     * {error} with a message.
     */
    public void executeStatement( String args ) {
        try {
            JSONObject jsonObject = new JSONObject( args );

            String transactionId = jsonObject.getString( TRANSACTION_ID );
            String databaseId = jsonObject.getString( DATABASE_ID );
            String version      = jsonObject.getString( VERSION );
            String sqlStatement = jsonObject.getString( SQL_STATEMENT );
            
            // arguments stays null if no argument array can be parsed
            ArrayList<String> arguments = null;

            try {
                // The arguments value's string form is parsed as a JSON array and each element
                // bound as its toString text, e.g. [1, "a"] binds "1" and "a", so numbers bind as
                // text.
                JSONArray jsonArguments = new JSONArray( jsonObject.getString( ARGUMENTS ) );
                arguments = new ArrayList<String>();
                for ( int i = 0; i < jsonArguments.length(); i++ ) {
                    arguments.add( jsonArguments.get( i ).toString() );
                }
            } catch ( JSONException e ) {
            }

            SQLiteDatabase transactionDb = _transactionsMap.get( transactionId );

            if ( _databasesDb != null && transactionDb != null ) {
                JSONArray names = null;
                JSONArray rows = null;
                String errorMessage = null;
                
                // Versions are read from the registry by uid; an empty requested version skips the
                // check, otherwise it must equal the stored one.
                String currentVersion = databaseVersion( databaseId );
                if ( version == null || version.length() == 0 ||
                    ( currentVersion != null && version.compareTo( currentVersion ) == 0) ) {

                    // transaction control statements are not allowed here
                    String sqlString = sqlStatement.trim().toUpperCase( Locale.ROOT );

                    if ( sqlString.indexOf( "BEGIN" )    != 0 &&
                         sqlString.indexOf( "COMMIT" )   != 0 &&
                         sqlString.indexOf( "END" )      != 0 &&
                         sqlString.indexOf( "ROLLBACK" ) != 0) {
                        Cursor cursor = null;
                        try {
                            // Every allowed statement goes through rawQuery; after the cursor is
                            // read, insertId and rowsAffected are taken from the same connection.
                            cursor = transactionDb.rawQuery(
                                                            sqlStatement,
                                                            arguments != null ? arguments.toArray( new String[arguments.size()] ) : null );

                            int columnCount = cursor.getColumnCount();

                            names = new JSONArray();
                            for ( int i = 0; i < columnCount; i++ ) {
                                names.put( cursor.getColumnName( i ) );
                            }

                            rows = new JSONArray();
                            while ( cursor.moveToNext() ) {
                                JSONArray row = new JSONArray();
                                for ( int i = 0; i < columnCount; i++ ) {
                                    Object object = null;

                                    // SQL NULL leaves object as null, so the row still has one
                                    // entry per column.
                                    if ( ! cursor.isNull( i ) ) {
                                        try {
                                            // return int and float values as string
                                            object = cursor.getString( i );
                                        } catch ( SQLiteException e ) {
                                            try {
                                                // return blob values as a hex string
                                                byte[] bytes = cursor.getBlob( i );
                                                int length = bytes.length;
                                                StringBuilder sb = new StringBuilder();
                                        
                                                for ( int j = 0; j < length; j++ ) {
                                                    sb.append( String.format( "%02x", bytes[j] ) );

                                                }
                                                object = sb.toString();
                                            } catch ( Exception e1 ) {

                                            }
                                        }
                                    }
                                    row.put( object );
                                }
                                rows.put( row );
                            } 
                            cursor.close();
                        } catch ( Exception e ) {
                            // Any failure while querying or reading closes the cursor and reports
                            // the exception text; any names and rows read so far are dropped.
                            if ( cursor != null )
                                cursor.close();
                            errorMessage = "Could not execute statement: " + e.getMessage();
                        }
                    } else {
                        errorMessage = "Could not execute statement: not authorized";
                    } 
                } else {  
                    errorMessage = "Could not execute statement: version mismatch";
                }

                if ( errorMessage == null ) {
                    // last_insert_rowid() and changes() report the connection's most recent insert
                    // and change, so after a plain SELECT they still show the values of an earlier
                    // statement.
                    JSONStringer jsonStringer = new JSONStringer()
                                                    .object()
                                                        .key( "insertId" ).value( lastInsertRowid( transactionDb ) )
                                                        .key( "rowsAffected" ).value( changesCount( transactionDb ) )
                                                        .key( "names" ).value( names )
                                                        .key( "rows" ).value( rows )
                                                    .endObject();
                    result = jsonStringer.toString();
                } else {
                    JSONStringer jsonStringer = new JSONStringer()
                                                    .object()
                                                        .key( "error").value( errorMessage )
                                                    .endObject();
                    result = jsonStringer.toString();
                }
            }
        } catch ( JSONException e ) {
            Log.e( TAG, e.toString() );
        }
    }

    private File databasesDirectory() {
        // Private app directory; getDir creates it if it is missing, so only a failure to create
        // it leaves the registry closed.
        return SNEngine.instance().getRootActivity().getDir( "sqlite_databases", Context.MODE_PRIVATE );
    }

    /**
     * Returns 0 when the query fails.
     */
    private long lastInsertRowid( SQLiteDatabase db ) {
        long rowid = 0;

        try {
            SQLiteStatement stmt = db.compileStatement( "SELECT last_insert_rowid()" );
            rowid = stmt.simpleQueryForLong();
            stmt.close();
        } catch ( SQLiteException e ) {

        }
        return rowid;
    }

    /**
     * changes() counts the rows touched by the most recent INSERT, UPDATE or DELETE; 0 when the
     * query fails.
     */
    private int changesCount( SQLiteDatabase db ) {
        int count = 0;

        try {
            SQLiteStatement stmt = db.compileStatement( "SELECT changes()" );
            count = (int) stmt.simpleQueryForLong();
            stmt.close();
        } catch ( SQLiteException e ) {

        }
        return count;
    }

    /**
     * Returns null for an unknown uid, a NULL version or a query error. The id is parsed to a long
     * and formatted into the SQL with %d instead of being bound as a parameter.
     */
    private String databaseVersion( String databaseId ) {
        String version = null;

        if ( _databasesDb != null ) {
            try {
                long databaseUid = Long.parseLong( databaseId );

                String selectQuery = String.format( (Locale) null, "SELECT version FROM Databases " +
                                                    "WHERE uid=%d",
                                                    databaseUid );

                Cursor cursor = _databasesDb.rawQuery( selectQuery, null );

                if ( cursor.moveToFirst() ) {
                    version = cursor.isNull( 0 ) ? null : cursor.getString( 0 );
                }
                cursor.close();
            } catch( SQLiteException e ) {
            }
        }

        return version;
    }
}
