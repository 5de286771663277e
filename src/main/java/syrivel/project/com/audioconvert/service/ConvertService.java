/*
 * Runs one ffmpeg conversion per service instance as a foreground service and records the result
 * when the service ends. onCreate opens the database, reads the saved tree URI and loads the
 * ffmpeg binary; onStartCommand takes the Data extra, copies its fields, starts the command and
 * posts the foreground notification. The ffmpeg callbacks update that notification, push percent
 * values to MainActivity.progressHandler and call stopSelf when the command ends. onDestroy then
 * reads the shared failed flag and MainActivity.convertCancelled to either register the output
 * with the database and MediaStore or delete it. inputPath names the output file that every step
 * checks, sizes and scans.
 */
package syrivel.project.com.audioconvert.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.AudioEnity;
import syrivel.project.com.audioconvert.model.Data;
import syrivel.project.com.audioconvert.model.VideoEnity;
import syrivel.project.com.audioconvert.utils.AudioDatabase;
import syrivel.project.com.audioconvert.utils.DebugLog;
import syrivel.project.com.audioconvert.utils.FileUtils;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.utils.Preferences;
import syrivel.project.com.audioconvert.utils.file.FileCopyTask;
import syrivel.project.com.audioconvert.utils.file.FileInfo;
import syrivel.project.com.audioconvert.view.activity.MainActivity;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

public class ConvertService extends Service {
    private Handler handler;

    private AudioDatabase database;
    private int mediaType;
    /**
     * Last computed percent; onProgress sends it to MainActivity.progressHandler as message 1.
     */
    private int progress = 0;
    /**
     * inputPath stays null until the first start command and is assigned nowhere else, so it
     * doubles as the busy flag checked in onStartCommand.
     */
    private String inputPath = null, title, album, artist;
    private int duration;
    /**
     * failed is set by onFailure or by a refused command, and decides in onFinish and onDestroy
     * whether the output is kept or deleted.
     */
    private boolean failed = false, finished = false;
    private ProgressDialog progressDialog;

    private String[] args;
    private FFmpeg ffmpeg;
    /**
     * One id for startForeground and every progress update, so updates replace the foreground
     * notification instead of adding new ones.
     */
    private static final int NOTIFICATION_ID = 2222;
    private static final String FORMAT = "Format";
    private static final String RECORD_DESCRIPTION = "record_description";
    private static final String RECORD = "record";
    private static final String LOG_TAG = "AudioConvert";
    private String CHANNEL_ID = "chanel_id_convert";
    private String treeUri;
    private Data data;
    private static final int ACTION_ONE = 1;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notifier;
    private AudioEnity audioEnity = null;
    private VideoEnity videoEnity = null;

    public ConvertService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = new AudioDatabase(getApplicationContext());
        ffmpeg = FFmpeg.getInstance(getApplicationContext());
        handler = new Handler();
        Preferences.init(this);
        // Read once here; onDestroy stores it with the database row when a save folder is set, and
        // an empty string otherwise.
        treeUri = Preferences.getInstance().get("treeUri", String.class, null);

        // Loading at creation requests the binary before any command arrives through
        // onStartCommand.
        loadFfmpeg();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Extras are read by the keys "DATA" and, below, "enity"; whatever starts the service must
        // use the same keys.
        Data data = intent.getParcelableExtra("DATA");
        // A job is running: this start is refused, so the running job keeps its path and duration.
        if (inputPath != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.task_is_running), Toast.LENGTH_SHORT).show();
            return START_NOT_STICKY;
        }
        // Each job value is copied into a field because the ffmpeg callbacks and onDestroy read
        // them after this method returns.
        args = data.getArgs();
        inputPath = data.getPath();
        mediaType = data.getType();
        title = data.getTitle();
        artist = data.getArtist();
        album = data.getAlbum();
        duration = data.getDuration();

        // mediaType 1 reads the extra as an AudioEnity; any other value reads it as a VideoEnity.
        if (mediaType == 1) {
            audioEnity = intent.getParcelableExtra("enity");
        } else {
            videoEnity = intent.getParcelableExtra("enity");
        }

        // updateProgress relies on notificationBuilder and notificationManager, which
        // showForegroundNotification creates on the next line.
        runFfmpegCommand(args);
        showForegroundNotification();
        Toast.makeText(getApplicationContext(), getString(R.string.start_convert), Toast.LENGTH_SHORT).show();

        return START_NOT_STICKY;
    }

    NotificationManager notificationManager;

    private void showForegroundNotification() {
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one again with the same id and values has no
        // effect, so repeating this on each start changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    RECORD,
                    NotificationManager.IMPORTANCE_LOW);

            channel.setDescription(RECORD_DESCRIPTION);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT makes a repeated
        // request with code 0 reuse the existing PendingIntent with this intent's extras.
        PendingIntent onClickOverlay = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_music);
        notificationBuilder.setContentTitle(getString(R.string.convert));
        notificationBuilder.setContentText(getString(R.string.convert_is_running));
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setContentIntent(onClickOverlay);
        // Makes the service a foreground service showing this notification; updateProgress later
        // overwrites its text.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    private Notification notification;

    /**
     * Rewrites the notification text from one ffmpeg output line, or, with finish set, shows the
     * full duration and 100%; both branches do nothing while no file exists at inputPath. duration
     * must be nonzero, since both branches divide by it.
     */
    public void updateProgress(boolean finish, String data) {
        if (finish) {
            if (new File(inputPath).exists()) {
                // The text below shows duration / duration and a fixed (100%) whatever this value
                // holds.
                progress = (int) MediaUtils.parseTime(data, duration) / duration;
                notificationBuilder
                        .setContentText(MediaUtils.formatTime(duration * 1000) + " / " + MediaUtils.formatTime(duration * 1000) + " (100%) "
                                + MediaUtils.formatSize(MediaUtils.getFileSize(new File(inputPath))));
                notification = notificationBuilder.build();
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } else if (new File(inputPath).exists()) {
            // Percent uses integer division: with current 30 and duration 120, 30 * 100 / 120
            // gives 25.
            int current = (int) MediaUtils.parseTime(data, duration);
            progress = current * 100 / (duration);
            notificationBuilder
                    .setContentText(MediaUtils.formatTime(current * 1000) + " / " + MediaUtils.formatTime(duration * 1000) + " (" + progress + "%) "
                            + MediaUtils.formatSize(MediaUtils.getFileSize(new File(inputPath))));
            notification = notificationBuilder.build();
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * An FFmpegNotSupportedException or an onFailure callback from the first load shows the
     * unsupported-device toast; the second load uses an empty handler and only prints its
     * exception.
     */
    private void loadFfmpeg() {
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    // Device not supported
                    showUnsupportedMessage();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedMessage();
        }

        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
            });
        } catch (FFmpegNotSupportedException e2) {
            e2.printStackTrace();
        }
    }

    private void showUnsupportedMessage() {
        // A service has no window to show a dialog in, so the user is told with a toast.
        Toast.makeText(getApplicationContext(), getString(R.string.convert_fail) + ": "
                + getString(R.string.devide_not_support), Toast.LENGTH_LONG).show();
    }

    private void runFfmpegCommand(String[] commandStr) {
        try {
            // Callbacks drive the job: onFailure marks failure, onProgress reports progress, and
            // onFinish ends the job by stopping the service.
            ffmpeg.execute(commandStr, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFailure(String s) {
                    failed = true;
                    DebugLog.log("convert_log", "FAILED with output: " + s);
                }

                @Override
                public void onSuccess(String s) {
                    sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + inputPath)));
                    DebugLog.log("convert_log", "Success " + s);
                }

                @Override
                public void onProgress(String s) {
                    DebugLog.log("convert_log", " " + s);
                    updateProgress(false, s);
                    // The handler is created here if MainActivity has not set one; the progress
                    // value is boxed as the message obj with what 1.
                    if (MainActivity.progressHandler == null) {
                        MainActivity.progressHandler = new Handler();
                    }
                    MainActivity.progressHandler.sendMessage(MainActivity.progressHandler.obtainMessage(1, progress));
                }

                @Override
                public void onFinish() {
                    DebugLog.log("convert_log", "Success finish ");
                    if (!failed) {
                        // Clears pending messages on this service's handler, then writes the final
                        // 100% notification before stopSelf leads to onDestroy.
                        handler.removeCallbacksAndMessages(null);
                        updateProgress(true, "");

                        stopSelf();
                    } else {
                        // Failure path: broadcasts the action "FAIL" and stops; onDestroy then
                        // deletes the output because failed is true.
                        sendBroadcast(new Intent("FAIL"));
                        stopSelf();
                        Toast.makeText(getApplicationContext(), getString(R.string.cannot_convert_this_file), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // ffmpeg still runs another command: this job fails as a failed command does.
            failed = true;
            sendBroadcast(new Intent("FAIL"));
            stopSelf();
            Toast.makeText(getApplicationContext(), getString(R.string.cannot_convert_this_file), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts the output size from bytes to kilobytes and switches to megabytes at 1000 KB,
     * rounding to two places half-even. Example: 512000 bytes give 500.00 Kb; 1024000 bytes give
     * 1000 KB, then 1000 / 1024 = 0.9765625, shown as 0.98 Mb.
     */
    private String formatFileSize() {
        double fileSize = MediaUtils.getFileSize(new File(inputPath)) / 1024.0;
        if (fileSize >= 1000) {
            fileSize = fileSize / 1024;
            BigDecimal bigDecimal = new BigDecimal(fileSize).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            return bigDecimal + " Mb";
        } else {
            BigDecimal bigDecimal = new BigDecimal(fileSize).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            return bigDecimal + " Kb";
        }

    }

    /**
     * Registers outputFile with MediaStore: returns false without change if no file exists at
     * inputPath, updates the row whose DATA column equals outputFile, and inserts one otherwise.
     * Tags come from the job fields, and the duration is measured from inputPath, not outputFile.
     */
    private boolean addToMediaStore(Context context, String outputFile) {
        if (!new File(inputPath).exists()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        values.put(MediaStore.Audio.Media.DATA, outputFile);
        int duration = MediaUtils.getDuration(inputPath);
        values.put(MediaStore.Audio.Media.DURATION, duration);

        ContentResolver contentResolver = context.getContentResolver();
        Cursor existingRec = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{outputFile}, null);
        // A null cursor is treated like no match and leads to an insert.
        if (existingRec != null && existingRec.getCount() > 0) {
            int ret = contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{outputFile});
            DebugLog.logInfo("LOADDDDDDDDDDD\u0110 Update media " + ret);
            existingRec.close();
        } else {
            DebugLog.log("LOADDDDDDDDDDD\u0110 Add media");
            Uri audioUri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            DebugLog.log("" + audioUri);
            if (existingRec != null) {
                existingRec.close();
            }
            // Only a new insert is sent to the media scanner, using the content URI that insert
            // returned.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    audioUri));
        }
        return true;
    }

    /**
     * Copies one non-directory file to targetPath on a thread-pool AsyncTask, so it runs beside
     * other AsyncTasks rather than behind them in the serial queue. Only onFailures reacts, with
     * the cannot-convert toast; completion, space and progress callbacks do nothing.
     */
    private void startAsyncCopy(final String sourcePath, final String targetPath, String label) {
        // Let's create the list of files to copy
        final ArrayList<FileInfo> filesToCopy = new ArrayList<>();
        FileInfo sourceFile = new FileInfo(sourcePath);
        sourceFile.setLabel(label);
        sourceFile.setDirectory(false);
        filesToCopy.add(sourceFile);

        // Now we create the asynchronous task for copying
        FileCopyTask copyTask = new FileCopyTask(getApplicationContext(), filesToCopy, targetPath, 18);

        // and we add a listener to get updates
        copyTask.setListener(new FileCopyTask.CopyListener() {

            @Override
            public void onFailures(String msg) {
                Toast.makeText(getApplicationContext(), getString(R.string.cannot_convert_this_file), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNoSpace() {

            }

            @Override
            public void onFolderOverlap(FileInfo folder) {

            }

            @Override
            public void onProgress(int percent) {

            }

            @Override
            public void onProgressText(String text) {

            }

            @Override
            public void onDuplicates(String msg,
                                     final ArrayList<FileInfo> duplicateFiles) {

            }
        });

        copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        // Order of checks: failure first, then user cancel through convertCancelled, then the save
        // location decides where the output is recorded.
        if (!failed) {
            // A non-zero convertCancelled means the user cancelled; that branch resets it to 0 so
            // the next job is not treated as cancelled.
            if (MainActivity.convertCancelled == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String saveFolder = Preferences.getInstance().get("local_save_file", String.class, null);
                    if (saveFolder != null) {
                        File file = new File(saveFolder);
                        // Output on an external SD card is copied there asynchronously; the
                        // MediaStore and database entries are made for the target path from the
                        // finished output before the copy starts.
                        if (FileUtils.isOnExternalSd(file)) {
                            // Plain concatenation: saveFolder must end with a separator, as in
                            // "/storage/sd/Music/" + "song.mp3", or the folder and file names run
                            // together.
                            String outPut = saveFolder + new File(inputPath).getName();
                            addToMediaStore(getApplicationContext(), outPut);
                            database.addAudio(new File(outPut).getName(), outPut,
                                    Long.valueOf(MediaUtils.getDuration(inputPath)), formatFileSize(), treeUri);
                            // The copy goes to the folder path of saveFolder plus "/", while the
                            // database and MediaStore entries above use outPut.
                            startAsyncCopy(inputPath, FileUtils.getFolderPath(new File(saveFolder)) + "/",
                                    new File(inputPath).getName());
                            sendBroadcast(new Intent("update_data"));
                            sendBroadcast(new Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.parse("file://" + inputPath)));

                            Toast.makeText(getApplicationContext(), getString(R.string.complete_convert), Toast.LENGTH_SHORT).show();
                        } else {
                            // The output stays at inputPath here, so the database row, MediaStore
                            // entry and scan all use that path, with treeUri stored.
                            database.addAudio(new File(inputPath).getName(), inputPath,
                                    Long.valueOf(MediaUtils.getDuration(inputPath)), formatFileSize(), treeUri);
                            addToMediaStore(getApplicationContext(), inputPath);
                            sendBroadcast(new Intent("update_data"));
                            sendBroadcast(new Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.parse("file://" + inputPath)));
                            Toast.makeText(getApplicationContext(), getString(R.string.complete_convert), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // No save folder is set: the same steps as the branch above, but with an
                        // empty string in place of treeUri.
                        database.addAudio(new File(inputPath).getName(), inputPath,
                                Long.valueOf(MediaUtils.getDuration(inputPath)), formatFileSize(), "");
                        addToMediaStore(getApplicationContext(), inputPath);
                        sendBroadcast(new Intent("update_data"));
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://" + inputPath)));
                        Toast.makeText(getApplicationContext(), getString(R.string.complete_convert), Toast.LENGTH_SHORT).show();

                    }
                } else {
                    // Below API 21 the save-folder setting is not consulted, and the output is
                    // recorded at inputPath with an empty tree URI.
                    database.addAudio(new File(inputPath).getName(), inputPath,
                            Long.valueOf(MediaUtils.getDuration(inputPath)), formatFileSize(), "");
                    addToMediaStore(getApplicationContext(), inputPath);
                    sendBroadcast(new Intent("update_data"));
                    sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + inputPath)));
                    Toast.makeText(getApplicationContext(), getString(R.string.complete_convert), Toast.LENGTH_SHORT).show();
                }

            } else {
                MainActivity.convertCancelled = 0;
                handler.removeCallbacksAndMessages(null);
                // Kills any ffmpeg process still running, then deletes the partial output so no
                // incomplete file remains.
                ffmpeg.killRunningProcesses();
                File file = new File(inputPath);
                if (file.exists()) {
                    file.delete();
                }
                sendBroadcast(new Intent("update_data"));
                Toast.makeText(this, getString(R.string.cancel_convert), Toast.LENGTH_SHORT).show();
            }
        } else {
            // On failure the output file is deleted and no database or MediaStore entry is made;
            // update_data is still broadcast.
            File file = new File(inputPath);
            if (file.exists()) {
                file.delete();
            }
            sendBroadcast(new Intent("update_data"));

        }

        super.onDestroy();
    }
}
