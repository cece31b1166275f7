package cn.fentelin.unetworking.transport.carddav;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks:
 * raw contacts and their data rows in an in-memory SQLite database, for the URIs, columns and selections
 * ContactLocalService uses.
 */
public class ContactsProviderStandIn extends ContentProvider {
    static final String NAME = "vnd.android.cursor.item/name";
    static final String PHONE = "vnd.android.cursor.item/phone_v2";
    static final String EMAIL = "vnd.android.cursor.item/email_v2";
    // data/phones, data/emails, data/postals: data rows of one kind
    private static final Map<String, String> KINDS = new HashMap<>();

    static {
        // Keys are last path segments. A query on such a URI sees only data rows with this
        // mimetype.
        KINDS.put("phones", PHONE);
        KINDS.put("emails", EMAIL);
        KINDS.put("postals", "vnd.android.cursor.item/postal-address_v2");
    }

    private SQLiteDatabase db;

    /** Registers a new, empty phone book. */
    public static void install() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each install starts with an empty phone
        // book.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name, account_type,"
                + " sync1, sync2, sync3, sync4, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype,"
                + " data1, data2, data3, data4, contact_last_updated_timestamp INTEGER)");
        // the display name comes from the contact's name row, as in the real provider
        db.execSQL("CREATE VIEW raw_view AS SELECT r.*, (SELECT data1 FROM data d WHERE d.raw_contact_id = r._id"
                + " AND d.mimetype = '" + NAME + "' ORDER BY d._id DESC LIMIT 1) AS display_name FROM raw_contacts r");
        return true;
    }

    private static boolean raw(Uri uri) {
        // Only paths under raw_contacts go to the raw contact tables; every other path, such as
        // data/phones, goes to the data table.
        return "raw_contacts".equals(uri.getPathSegments().get(0));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String kind = KINDS.get(uri.getLastPathSegment());
        if (kind != null) {
            // The caller's selection is wrapped in parentheses so an OR in it cannot escape the
            // mimetype filter: "a OR b" becomes "mimetype = '…' AND (a OR b)".
            selection = "mimetype = '" + kind + "'" + (selection == null ? "" : " AND (" + selection + ")");
        }
        // Raw contacts are read through the view so display_name can be selected.
        return db.query(raw(uri) ? "raw_view" : "data", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri, values), "_id", values);
        // A failed insert (-1) gives null; otherwise the new row id is appended, e.g.
        // raw_contacts/7.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Only the selection picks rows; an id at the end of the URI is not used.
        return db.update(table(uri, values), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete(raw(uri) ? "raw_contacts" : "data", selection, args);
        // Deleting raw contacts also drops their data rows. This runs after every delete, data
        // URIs included.
        db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
        return count;
    }

    /** The table a write goes to; a written data row stamps the contact's last update. */
    private static String table(Uri uri, ContentValues values) {
        if (raw(uri)) {
            return "raw_contacts";
        }
        // This writes into the caller's values; every row an update matches gets the same stamp.
        values.put("contact_last_updated_timestamp", System.currentTimeMillis());
        return "data";
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports a null type.
        return null;
    }
}
