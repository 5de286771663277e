package syrivel.project.com.audioconvert.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import syrivel.project.com.audioconvert.model.AudioEnity;
import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.model.VideoEnity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Media store queries, the formats the screens show, and small media helpers.
 */
public class MediaUtils {
    private static final Pattern TIME_PATTERN = Pattern.compile("time=(\\d+):(\\d{2}):(\\d{2})");
    private static final String ALBUM_ART = "content://media/external/audio/albumart/";

    /**
     * The device's music. AudioAdapter shows getArtist as the title, getAlbum as the artist and
     * getFolder as the length in ms, and loads getDateAdded as the cover; getDisplayName is the
     * file that is played and converted and getDuration its length in ms. An item whose length is
     * unknown has no folder value and is refused when tapped.
     */
    public static List<AudioEnity> getAudioList(Context context) {
        List<AudioEnity> audios = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.MIME_TYPE},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return audios;
        }
        while (cursor.moveToNext()) {
            String title = cursor.getString(0);
            String path = cursor.getString(2);
            String length = cursor.isNull(3) ? null : String.valueOf(cursor.getInt(3));
            audios.add(new AudioEnity(title, title, cursor.getString(1), path, length, path,
                    cursor.getInt(3), ALBUM_ART + cursor.getLong(4), cursor.getString(5)));
        }
        cursor.close();
        return audios;
    }

    public static List<VideoEnity> getVideoList(Context context) {
        List<VideoEnity> videos = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.TITLE, MediaStore.Video.Media.ARTIST,
                        MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.RESOLUTION},
                null, null, MediaStore.Video.Media.TITLE);
        if (cursor == null) {
            return videos;
        }
        while (cursor.moveToNext()) {
            videos.add(new VideoEnity(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), String.valueOf(cursor.getLong(5)),
                    cursor.getString(6)));
        }
        cursor.close();
        return videos;
    }

    public static List<AudioEnity> filterAudios(List<AudioEnity> audios, String query) {
        List<AudioEnity> result = new ArrayList<>();
        for (AudioEnity audio : audios) {
            if (matches(audio.getTitle(), query)) result.add(audio);
        }
        return result;
    }

    public static List<VideoEnity> filterVideos(List<VideoEnity> videos, String query) {
        List<VideoEnity> result = new ArrayList<>();
        for (VideoEnity video : videos) {
            if (matches(video.getTitle(), query)) result.add(video);
        }
        return result;
    }

    public static List<AudioSave> filter(List<AudioSave> audios, String query) {
        List<AudioSave> result = new ArrayList<>();
        for (AudioSave audio : audios) {
            if (matches(audio.getTitle(), query)) result.add(audio);
        }
        return result;
    }

    private static boolean matches(String title, String query) {
        return title != null && title.toLowerCase(Locale.getDefault())
                .contains(query.toLowerCase(Locale.getDefault()));
    }

    /**
     * Seconds reached by an ffmpeg progress line such as "size= 48kB time=00:00:03.00 bitrate=..",
     * never more than duration; a line without a time gives 0.
     */
    public static long parseTime(String line, int duration) {
        Matcher matcher = TIME_PATTERN.matcher(line);
        if (!matcher.find()) {
            return 0;
        }
        long seconds = Long.parseLong(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
                + Integer.parseInt(matcher.group(3));
        return Math.min(seconds, duration);
    }

    /**
     * Milliseconds as "HH:mm:ss", e.g. 3725000 gives "01:02:05".
     */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Milliseconds as "mm:ss", the minutes running past 59, e.g. 3725000 gives "62:05".
     */
    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Bytes as KB below one MB and as MB from there, two decimals.
     */
    public static String formatSize(long bytes) {
        if (bytes >= 1024 * 1024) {
            return String.format(Locale.US, "%.2f MB", bytes / (1024f * 1024f));
        }
        return String.format(Locale.US, "%.2f KB", bytes / 1024f);
    }

    public static long getFileSize(File file) {
        return file.length();
    }

    /**
     * Length of a media file in ms, or 0 when it cannot be read.
     */
    public static int getDuration(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player.getDuration();
        } catch (Exception e) {
            return 0;
        } finally {
            player.release();
        }
    }

    /**
     * The value a list keeps in an entity's folder field when it is opened: the file's length in
     * ms.
     */
    public static int formatValue(String path) {
        return getDuration(path);
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void removeFromMediaStore(Context context, String path) {
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path});
    }
}
