/*
 * Exercises the SQLite plugin the way the page calls it: openDatabase, getting and setting the
 * version, transactions and executeStatement, checking the JSON each call returns and the callback
 * URL it leaves. Each test opens "notes" first so that it gets id 1, which transaction and execute
 * assume. transaction reads the new transaction id out of its success callback's URL. execute then
 * runs SQL in that transaction with no arguments, under the version the caller expects.
 */
package com.sencha.nimblekit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sencha.nimblekit.PageTestBase;

import java.io.File;

import org.junit.Test;

public class SQLiteTest extends PageTestBase {

    /**
     * name and version are spliced into the JSON unescaped, so neither may contain a quote.
     */
    private String open(String name, String version, int creationCallback) {
        return call("SQLite.openDatabase", "{\"name\":\"" + name + "\",\"version\":\"" + version
                + "\",\"displayName\":\"D\",\"estimatedSize\":1024,\"creationCallback\":" + creationCallback + "}");
    }

    /** Opens a transaction on database 1 and returns its id. */
    private String transaction(boolean readOnly) {
        call("SQLite.createTransaction", "{\"databaseId\":\"1\",\"readOnly\":" + readOnly + ",\"success\":2,\"failure\":3}");
        String url = lastUrl();
        // The success callback carries the id as its one string argument: a URL equal to invoke(2,
        // "[\"1\"]") yields "1", cut from between [" and "].
        return url.substring(url.indexOf("[\"") + 2, url.indexOf("\"]"));
    }

    private String execute(String transactionId, String version, String sql) {
        return call("SQLite.executeStatement", "{\"transactionId\":\"" + transactionId + "\",\"databaseId\":\"1\",\"version\":\""
                + version + "\",\"sqlStatement\":\"" + sql + "\",\"arguments\":[]}");
    }

    @Test
    public void openDatabaseCreatesAndReopensByOriginAndName() {
        assertEquals("{\"id\":\"1\",\"version\":\"1.0\"}", open("notes", "1.0", 0));
        // The new database's file is named by its id, not by its name.
        assertTrue(new File(activity.getDir("sqlite_databases", 0), "1.db").exists());
        // An empty version opens whatever version is stored; the same name gives back id 1.
        assertEquals("{\"id\":\"1\",\"version\":\"1.0\"}", open("notes", "", 0));
        assertEquals("{\"error\":\"Unable to open database: version mismatch\"}", open("notes", "2.0", 0));
        // With a creationCallback the new database starts with an empty version, whatever was
        // asked, and the callback fires with null.
        assertEquals("{\"id\":\"2\",\"version\":\"\"}", open("other", "1.0", 5));
        assertEquals(invoke(5, "null"), lastUrl());
        view.loadUrl("about:blank");
        open("other", "", 5);
        // Reopening an existing database does not fire creationCallback again: the page stays on
        // about:blank.
        assertEquals("about:blank", lastUrl());
    }

    @Test
    public void getAndSetVersion() {
        open("notes", "1.0", 0);
        assertEquals("\"1.0\"", call("SQLite.getVersion", "{\"databaseId\":\"1\"}"));
        assertEquals("true", call("SQLite.setVersion", "{\"databaseId\":\"1\",\"version\":\"2.0\"}"));
        assertEquals("\"2.0\"", call("SQLite.getVersion", "{\"databaseId\":\"1\"}"));
        // An unknown database id answers null.
        assertNull(call("SQLite.getVersion", "{\"databaseId\":\"9\"}"));
    }

    @Test
    public void transactionsCommitAndRollBack() {
        open("notes", "1.0", 0);
        String t = transaction(false);
        assertEquals(invoke(2, "[\"1\"]"), lastUrl());
        // beginTransaction answers null on success.
        assertNull(call("SQLite.beginTransaction", "{\"transactionId\":\"" + t + "\"}"));
        execute(t, "1.0", "CREATE TABLE n (a, b)");
        // insertId is the new rowid, and rowsAffected is 1; an INSERT yields no columns and no
        // rows.
        assertEquals("{\"insertId\":1,\"rowsAffected\":1,\"names\":[],\"rows\":[]}", execute(t, "1.0", "INSERT INTO n VALUES (1, 'x')"));
        call("SQLite.commitTransaction", "{\"transactionId\":\"" + t + "\"}");

        t = transaction(false);
        call("SQLite.beginTransaction", "{\"transactionId\":\"" + t + "\"}");
        execute(t, "1.0", "INSERT INTO n VALUES (2, NULL)");
        // Rolled back, so row (2, NULL) never appears in the read below, which sees only (1, 'x').
        call("SQLite.rollbackTransaction", "{\"transactionId\":\"" + t + "\",\"callback\":8}");
        assertEquals(invoke(8, "null"), lastUrl());

        t = transaction(true);
        // Values come back as strings, so the integer 1 reads as "1".
        assertEquals("{\"insertId\":0,\"rowsAffected\":0,\"names\":[\"a\",\"b\"],\"rows\":[[\"1\",\"x\"]]}", execute(t, "1.0", "SELECT * FROM n"));
        // A read-only transaction refuses writes with an error that carries SQLite's own message
        // after the prefix.
        assertTrue(execute(t, "1.0", "INSERT INTO n VALUES (3, 3)").startsWith("{\"error\":\"Could not execute statement: "));
    }

    @Test
    public void aFailedCommitAnswersAnErrorAndCanBeRolledBack() {
        open("notes", "1.0", 0);
        String t = transaction(false);
        execute(t, "", "PRAGMA foreign_keys = ON");
        execute(t, "", "CREATE TABLE p (id INTEGER PRIMARY KEY)");
        // With foreign keys on and a deferred reference, the orphan row passes its INSERT and
        // fails only at commit.
        execute(t, "", "CREATE TABLE c (p REFERENCES p DEFERRABLE INITIALLY DEFERRED)");
        call("SQLite.beginTransaction", "{\"transactionId\":\"" + t + "\"}");
        execute(t, "", "INSERT INTO c VALUES (5)");
        // The failed commit answers an error string instead of null and leaves the transaction
        // open for the rollback that follows.
        assertTrue(call("SQLite.commitTransaction", "{\"transactionId\":\"" + t + "\"}").startsWith("\"Could not commit transaction: "));
        call("SQLite.rollbackTransaction", "{\"transactionId\":\"" + t + "\",\"callback\":8}");
        assertEquals(invoke(8, "null"), lastUrl());
        // A count of 0 shows the rollback removed the orphan row.
        assertEquals("{\"insertId\":0,\"rowsAffected\":0,\"names\":[\"n\"],\"rows\":[[\"0\"]]}", execute(transaction(true), "", "SELECT count(*) AS n FROM c"));
    }

    @Test
    public void executeStatementAnswersBlobsNullsAndRefusals() {
        open("notes", "1.0", 0);
        String t = transaction(false);
        // A BLOB comes back as lower-case hex and NULL as JSON null; with version "" these
        // statements run even though the stored version is "1.0".
        assertEquals("{\"insertId\":0,\"rowsAffected\":0,\"names\":[\"h\",\"n\"],\"rows\":[[\"0aff\",null]]}",
                execute(t, "", "SELECT x'0aff' AS h, NULL AS n"));
        // Statements that would end the transaction from inside are refused, even with a leading
        // space, as " commit" and "END" show.
        assertEquals("{\"error\":\"Could not execute statement: not authorized\"}", execute(t, "1.0", " commit"));
        assertEquals("{\"error\":\"Could not execute statement: not authorized\"}", execute(t, "1.0", "END"));
        call("SQLite.setVersion", "{\"databaseId\":\"1\",\"version\":\"2.0\"}");
        // Once the stored version is 2.0, a statement that expects 1.0 is refused.
        assertEquals("{\"error\":\"Could not execute statement: version mismatch\"}", execute(t, "1.0", "SELECT 1"));
    }
}
