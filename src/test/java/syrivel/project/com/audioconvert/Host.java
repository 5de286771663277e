package syrivel.project.com.audioconvert;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import host.MediaStoreProvider;
import syrivel.project.com.audioconvert.service.ConvertService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the device, for the start command and the tests: the media store stand-in,
 * media facts read from the real files with ffprobe, and running the services the app starts.
 */
public final class Host {

    private Host() {
    }

    /**
     * Registers the media store stand-in and lets media players learn a file's length from ffprobe.
     */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Map<String, String> info = probe(new File(path(source)));
            return info.containsKey("duration") ? new ShadowMediaPlayer.MediaInfo(durationMs(info), 0) : null;
        });
    }

    /**
     * Puts each audio and video file of the folder into the media store, as a device's scanner would.
     */
    public static void addMedia(File folder) {
        for (File file : folder.listFiles()) {
            Map<String, String> info = probe(file);
            if (!info.containsKey("duration")) {
                continue;
            }
            boolean video = info.containsKey("width");
            String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.TITLE, info.getOrDefault("TAG:title", file.getName().replaceAll("\\.[^.]*$", "")));
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, (video ? "video/" : "audio/") + ext);
            values.put(MediaStore.Audio.Media.ARTIST, info.get("TAG:artist"));
            values.put(MediaStore.Audio.Media.ALBUM, info.get("TAG:album"));
            values.put(MediaStore.Audio.Media.DURATION, durationMs(info));
            if (video) {
                values.put(MediaStore.Video.Media.RESOLUTION, info.get("width") + "x" + info.get("height"));
            } else {
                values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            }
            RuntimeEnvironment.getApplication().getContentResolver().insert(video
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Runs the next service the app started, as the system would, to its end: until it stops
     * itself or is stopped, then destroys it.
     */
    public static void runStartedService() throws InterruptedException {
        runUntilStopped().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates and starts the next service the app started and runs it until it stops itself or is
     * stopped; the caller destroys it.
     */
    public static ServiceController<ConvertService> runUntilStopped() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ConvertService> service = Robolectric.buildService(ConvertService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        while (!shadowOf(service.get()).isStoppedBySelf() && shadowOf(app).getNextStoppedService() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return service;
    }

    /**
     * ffprobe's answers for a file: duration (s), format_name, width and height of a video stream (not a cover
     * picture), and its tags as TAG:title and so on; empty for what ffprobe cannot read.
     */
    public static Map<String, String> probe(File file) {
        Map<String, String> info = new HashMap<>();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "V",
                    "-show_entries", "format=duration,format_name:format_tags:stream=width,height",
                    "-of", "default=noprint_wrappers=1", file.getAbsolutePath()).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                String[] pair = line.split("=", 2);
                if (pair.length == 2 && !pair[1].equals("N/A")) {
                    info.putIfAbsent(pair[0].startsWith("TAG:") ? pair[0].toLowerCase().replace("tag:", "TAG:") : pair[0], pair[1]);
                }
            }
            process.waitFor();
        } catch (Exception e) {
            throw new IllegalStateException("ffprobe failed on " + file, e);
        }
        return info;
    }

    private static int durationMs(Map<String, String> info) {
        return Math.round(Float.parseFloat(info.get("duration")) * 1000);
    }

    private static String path(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
