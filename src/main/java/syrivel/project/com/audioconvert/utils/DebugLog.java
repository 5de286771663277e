package syrivel.project.com.audioconvert.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log with the app's default tag.
 */
public class DebugLog {
    private static final String TAG = "AudioConvert";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }
}
