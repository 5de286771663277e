/*
 * Stand-in for the device's media store (the "media" content provider), which the host lacks: the
 * audio and video tables of external storage in an in-memory SQLite database. The app's manifest
 * does not register it; the host (the start command and the tests) does, and fills it.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
            + " artist TEXT, album TEXT, album_id INTEGER DEFAULT 0, _data TEXT, _display_name TEXT,"
            + " _size INTEGER, duration INTEGER, mime_type TEXT, is_music INTEGER DEFAULT 0, resolution TEXT)";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio " + COLUMNS);
        db.execSQL("CREATE TABLE video " + COLUMNS);
        return true;
    }

    /**
     * content://media/external/audio/media and content://media/external/video/media.
     */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
