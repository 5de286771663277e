package syrivel.project.com.audioconvert.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import syrivel.project.com.audioconvert.model.AudioSave;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite history of converted files. A row comes back as an AudioSave whose title is the file
 * name, artist the file path, duration the length in ms, path the size text, size the time the
 * row was added and album the storage tree URI, or "" when there is none.
 */
public class AudioDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "audio_convert.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "audio";
    private static AudioDatabase instance;
    private final Context context;

    public AudioDatabase(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    /**
     * One helper per application; a new application (as in a restarted process) gets a new one.
     */
    public static AudioDatabase getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AudioDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " path TEXT, duration INTEGER, size TEXT, date INTEGER, tree_uri TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addAudio(String name, String path, Long duration, String size, String treeUri) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path);
        values.put("duration", duration);
        values.put("size", size);
        values.put("date", System.currentTimeMillis());
        values.put("tree_uri", treeUri == null ? "" : treeUri);
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Every row, oldest first.
     */
    public List<AudioSave> getAllAudio() {
        List<AudioSave> audios = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "name", "path",
                "duration", "size", "date", "tree_uri"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                audios.add(new AudioSave(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getString(4), cursor.getLong(5), cursor.getString(6)));
            }
        }
        return audios;
    }

    public void updateName(String name, int id) {
        update("name", name, id);
    }

    public void updatePath(String path, int id) {
        update("path", path, id);
    }

    private void update(String column, String value, int id) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteAudio(int id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }
}
