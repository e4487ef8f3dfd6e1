/*
 * Tests the Contacts plugin against the test's ContactsProvider. Before each test it is filled
 * with two contacts: the first has a name, phones, an email, a note, a postal address, an
 * organization, a website and a photo, and the second has only a name. Results are read by parsing
 * the JSON argument list out of the last callback URL. Multi-valued fields are keyed
 * kind:index:type, where the last number is the row's type value.
 */
package com.sencha.nimblekit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Base64;

import com.sencha.nimblekit.PageTestBase;

import contacts.ContactsProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactsTest extends PageTestBase {

    /**
     * Bytes stored as the first contact's photo; the tests compare only their Base64 form.
     */
    private static final byte[] PHOTO = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5, 6, 7, 8 };

    /**
     * Inserts one Data row. The arguments alternate column name and value: byte arrays go in as
     * blobs and everything else as its string form, so type 2 is stored as "2".
     */
    private void insert(int contactId, String mimetype, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("mimetype", mimetype);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof byte[])
                values.put((String) columnsAndValues[i], (byte[]) value);
            else
                values.put((String) columnsAndValues[i], value.toString());
        }
        activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Before
    public void fillAddressBook() {
        // Points the contacts authority at the test provider before any rows are inserted.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // For a structured name row, data2 is the given name and data3 the family name.
        insert(1, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data2", "Ada", "data3", "Lovelace");
        // For phones, data1 is the number and data2 the type; two type-2 numbers and one type-1
        // number exercise how the keys are numbered.
        insert(1, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "555-1", "data2", 2);
        insert(1, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "555-2", "data2", 1);
        insert(1, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "555-3", "data2", 2);
        insert(1, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "ada@example.org", "data2", 2);
        insert(1, CommonDataKinds.Note.CONTENT_ITEM_TYPE, "data1", "Poet");
        // Postal columns: data4 street, data7 city, data8 region, data9 postcode, data10 country
        // and data2 type.
        insert(1, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data4", "1 Main St", "data7", "London",
                "data8", "LDN", "data9", "N1", "data10", "UK", "data2", 1);
        insert(1, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1", "Engines", "data4", "Analyst", "data2", 1);
        insert(1, CommonDataKinds.Website.CONTENT_ITEM_TYPE, "data1", "http://ada.example.org", "data2", 1);
        // data15 holds the photo blob that becomes the thumbnail.
        insert(1, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, "data15", PHOTO);
        insert(2, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data2", "Bob", "data3", "Smith");
    }

    /** The arguments that the last callback got. */
    private JSONArray answer() throws Exception {
        String url = lastUrl();
        // The callback URL ends with ");", so cutting from just after "', " to two characters
        // before the end leaves the argument array, for example [[...]].
        return new JSONArray(url.substring(url.indexOf("', ") + 3, url.length() - 2));
    }

    @Test
    public void allListsEveryField() throws Exception {
        call("Contacts.all", "{\"success\":1,\"failure\":2,\"includeImages\":true}");
        // The first callback argument is the contact list, and its first entry is contact 1.
        JSONArray contacts = answer().getJSONArray(0);
        assertEquals(2, contacts.length());
        JSONObject ada = contacts.getJSONObject(0);
        assertEquals("1", ada.getString("id"));
        assertEquals("Ada", ada.getString("first_name"));
        assertEquals("Lovelace", ada.getString("last_name"));
        JSONObject phones = ada.getJSONObject("phones");
        // The type-1 number gets index 0, and the two type-2 numbers follow as 1 and 2 in
        // insertion order.
        assertEquals("555-1", phones.getString("phone:1:2"));
        assertEquals("555-3", phones.getString("phone:2:2"));
        assertEquals("555-2", phones.getString("phone:0:1"));
        assertEquals("ada@example.org", ada.getJSONObject("emails").getString("email:0:2"));
        assertEquals("Poet", ada.getString("note"));
        JSONObject address = ada.getJSONObject("addresses").getJSONObject("address:0:1");
        assertEquals("1 Main St|London|LDN|N1|UK", address.getString("street") + "|" + address.getString("city") + "|"
                + address.getString("state") + "|" + address.getString("zip") + "|" + address.getString("country"));
        // Organization and job title appear as keyed fields directly on the contact, not inside a
        // nested object.
        assertEquals("Engines", ada.getString("organization:0:1"));
        assertEquals("Analyst", ada.getString("job_title:0:1"));
        assertEquals("http://ada.example.org", ada.getJSONObject("urls").getString("url:0:1"));
        // Photos are sent as data URIs with a jpg media type and Base64.DEFAULT encoding.
        assertEquals("data:image/jpg;base64," + Base64.encodeToString(PHOTO, Base64.DEFAULT), ada.getString("thumbnail"));
        // The second contact has no photo row, so it has no thumbnail key at all.
        assertFalse(contacts.getJSONObject(1).has("thumbnail"));

        // Leaving includeImages out still includes thumbnails; only an explicit false drops them.
        call("Contacts.all", "{\"success\":1,\"failure\":2}");
        assertEquals(ada.getString("thumbnail"), answer().getJSONArray(0).getJSONObject(0).getString("thumbnail"));
        call("Contacts.all", "{\"success\":1,\"failure\":2,\"includeImages\":false}");
        assertFalse(answer().getJSONArray(0).getJSONObject(0).has("thumbnail"));
    }

    /** The device's provider when READ_CONTACTS is not granted. */
    public static class RefusingProvider extends ContactsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new SecurityException("Permission Denial: reading contacts");
        }
    }

    @Test
    public void allSendsTheFailureWhenContactsCanNotBeRead() {
        // Registering the authority again swaps in the refusing provider for this test only.
        Robolectric.setupContentProvider(RefusingProvider.class, ContactsContract.AUTHORITY);
        call("Contacts.all", "{\"success\":1,\"failure\":2}");
        // The SecurityException's message is sent as the failure callback's only argument.
        assertEquals(invoke(2, "[\"Permission Denial: reading contacts\"]"), lastUrl());
    }

    @Test
    public void getThumbnailSendsThePhotoAsADataUri() throws Exception {
        // getThumbnail answers through the success callback with the data URI; a contact without a
        // photo gets an empty string.
        call("Contacts.getThumbnail", "{\"success\":6,\"id\":\"1\"}");
        assertEquals("data:image/jpg;base64," + Base64.encodeToString(PHOTO, Base64.DEFAULT), answer().getString(0));
        call("Contacts.getThumbnail", "{\"success\":6,\"id\":\"2\"}");
        assertEquals(invoke(6, "[\"\"]"), lastUrl());
    }

    @Test
    public void getLocalizedLabelNamesTheLabel() throws Exception {
        // Each case pairs a label with its expected text: phone:2:1 gives "Home 2", email:0:2
        // gives "Work", organization:0:1 gives "Company", and a label with no type comes back
        // unchanged.
        String[][] cases = { { "phone:2:1", "Home 2" }, { "email:0:2", "Work" }, { "organization:0:1", "Company" }, { "phone:2", "phone:2" } };
        for (String[] c : cases) {
            call("Contacts.getLocalizedLabel", "{\"callback\":7,\"label\":\"" + c[0] + "\"}");
            assertEquals(c[1], answer().getString(0));
        }
    }
}
