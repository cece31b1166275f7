package cn.fentelin.udrive.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.net.URLConnection;

/**
 * Stand-in for the phone's media store (authority media), which Robolectric lacks: the files the media
 * scanner has seen, in an in-memory SQLite table, answering the images, audio and files queries of the
 * backup pickers with their selection and order.
 */
public class MediaStoreStandIn extends ContentProvider {

    /**
     * scan() writes through the provider last installed, so install() must run first; each install
     * replaces it with an empty store.
     */
    private static MediaStoreStandIn sInstance;
    private SQLiteDatabase db;

    /** Registers a new, empty media store. */
    public static void install() {
        sInstance = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /** Records a file as the media scanner does when it finds it. */
    public static void scan(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // The media store keeps these times in seconds and the file gives milliseconds: 12,345 ms
        // becomes 12.
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        sInstance.db.insert("files", null, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_data, mime_type, date_added INTEGER, date_modified INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // content://media/external/images/media, .../audio/media, .../file
        String kind = uri.getPathSegments().get(1);
        String where = "images".equals(kind) ? "mime_type LIKE 'image/%'"
                : "audio".equals(kind) ? "mime_type LIKE 'audio/%'" : null;
        // The caller's selection is bracketed so an OR inside it cannot escape the mime filter.
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
        }
        return db.query("files", projection, where, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
