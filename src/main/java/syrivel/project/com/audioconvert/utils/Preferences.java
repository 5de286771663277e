package syrivel.project.com.audioconvert.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings in the default SharedPreferences. init must run, with any context of the app,
 * before the first getInstance; MainActivity and ConvertService call it in onCreate.
 */
public class Preferences {
    private static Preferences instance;
    private final SharedPreferences preferences;

    private Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static void init(Context context) {
        instance = new Preferences(context);
    }

    public static Preferences getInstance() {
        return instance;
    }

    /**
     * Returns the stored value as type, or defValue when the key has never been put.
     */
    public <T> T get(String key, Class<T> type, T defValue) {
        Object value = preferences.getAll().get(key);
        return value == null ? defValue : type.cast(value);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
