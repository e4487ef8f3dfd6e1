/*
 * Stand-in for the device's contacts provider, which the JVM that hosts the app here does not
 * have: one SQLite table of data rows (contact_id, mimetype, data1 ... data15). It answers the
 * queries of the Contacts plugin and takes inserts into Data.CONTENT_URI. A run or a test
 * registers it with Robolectric.setupContentProvider(ContactsProvider.class,
 * ContactsContract.AUTHORITY).
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int DATA = 2;
    private static final int PHONES = 3;
    private static final int EMAILS = 4;
    private static final int PHOTO = 5;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        String authority = ContactsContract.AUTHORITY;
        matcher.addURI(authority, "contacts", CONTACTS);
        matcher.addURI(authority, "data", DATA);
        matcher.addURI(authority, "data/phones", PHONES);
        matcher.addURI(authority, "data/emails", EMAILS);
        matcher.addURI(authority, "contacts/#/" + ContactsContract.Contacts.Photo.CONTENT_DIRECTORY, PHOTO);

        StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT");
        for (int i = 1; i <= 15; i++)
            columns.append(", data").append(i);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (" + columns + ")");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case CONTACTS:
                // Projection and sortOrder are ignored: only the distinct contact_ids come back,
                // as _id, where the device's provider gives full contact rows.
                return db.query(true, "data", new String[] { "contact_id AS _id" }, selection, selectionArgs, null, null, "contact_id", null);
            case DATA:
                return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return queryKind(Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case EMAILS:
                return queryKind(Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case PHOTO:
                return queryKind(Photo.CONTENT_ITEM_TYPE, projection, "contact_id = ?", new String[] { uri.getPathSegments().get(1) }, null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The rows of one mimetype that match the selection. */
    private Cursor queryKind(String mimetype, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] args = DatabaseUtils.appendSelectionArgs(new String[] { mimetype }, selectionArgs != null ? selectionArgs : new String[0]);
        return db.query("data", projection, DatabaseUtils.concatenateWhere("mimetype = ?", selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any URI inserts a data row with the contact_id it is given; the device's provider
        // rejects unknown URIs and links data rows through raw_contact_id.
        return ContentUris.withAppendedId(uri, db.insert("data", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and answers 0, as update does too, unlike the device's provider.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
