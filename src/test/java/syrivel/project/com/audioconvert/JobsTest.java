/*
 * Runs each feature of the app end to end through MainActivity: both tabs, search, converting
 * audio and video to real files checked with ffprobe, preview playback, cancel and failure paths,
 * the history list and its row options, the settings screen and exit on back. A conversion goes
 * through the save-name dialog and the Convert button, then Host runs ConvertService until it
 * stops, and the test checks the output file, the toast and the history rows in AudioDatabase. The
 * helpers convertTone, option, title and rows act on whatever fragment top() returns, so the order
 * of opening screens and backing out of them matters.
 */
package syrivel.project.com.audioconvert;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import syrivel.project.com.audioconvert.custom.RangeSeekBar;
import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.service.ConvertService;
import syrivel.project.com.audioconvert.utils.AudioDatabase;
import syrivel.project.com.audioconvert.view.activity.MainActivity;
import syrivel.project.com.audioconvert.view.fragment.ConvertFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test for each job of the app, run from MainActivity.
 */
public class JobsTest extends AppTestBase {

    @Test
    public void startShowsTabsMenuAndBanner() {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Tab 0 is Video and tab 1 is Audio; open, list and rows rely on this order.
        assertEquals("Video", tabs.getTabAt(0).getText());
        assertEquals("Audio", tabs.getTabAt(1).getText());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.item_history));
        assertNotNull(menu.findItem(R.id.item_search));
        assertNotNull(menu.findItem(R.id.item_setting));
        assertNotNull(activity.findViewById(R.id.adView));
    }

    @Test
    public void audioTabListsAudioAndOpensConvert() {
        // An audio row shows title, artist and length as mm:ss, so 5000 ms reads 00:05.
        assertEquals("  Sine Song | Tone Artist | 00:05\n", rows(1));
        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone half an hour off a whole hour does not shift the length shown
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // Rebuilds the activity so the list is formatted under the new default zone.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("  Sine Song | Tone Artist | 00:05\n", rows(1));
        } finally {
            // Restores the zone so later tests are not affected.
            TimeZone.setDefault(zone);
        }
        open(1, 0);
        assertTrue(top() instanceof ConvertFragment);
        // The convert screen's toolbar shows the media title.
        assertEquals("Sine Song", ((Toolbar) top().getView().findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void videoTabListsVideoAndOpensConvert() {
        // A video row shows the title taken from the file name, the size in KB with two decimals,
        // the resolution and the length.
        assertTrue(rows(0), rows(0).matches("  clip \\| \\d+\\.\\d\\d KB \\| 160x120 \\| 00:04\n"));
        open(0, 0);
        assertTrue(top() instanceof ConvertFragment);
        // For an MP4 with AAC sound, the default format is AAC (Copy), matching the -acodec copy
        // arguments checked in ConvertRulesTest.
        assertEquals("AAC (Copy)", ((TextView) top().getView().findViewById(R.id.tv_format)).getText().toString());
    }

    @Test
    public void searchFiltersCurrentTabAndOpensConvert() {
        // Selects the Audio tab first, so the search screen opens while that tab is showing.
        list(1);
        clickMenu(R.id.item_search);
        SearchView search = (SearchView) ((Toolbar) top().getView().findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.itemSearch).getActionView();
        RecyclerView results = top().getView().findViewById(R.id.rv_audio);
        search.setQuery("zzz", false);
        idle();
        assertEquals(0, results.getAdapter().getItemCount());
        // Matching ignores case: SINE finds Sine Song.
        search.setQuery("SINE", false);
        idle();
        assertEquals(1, results.getAdapter().getItemCount());
        clickRow(results, 0);
        assertTrue(top() instanceof ConvertFragment);
    }

    @Test
    public void convertAudioWritesCutWithTagsAndRecordsIt() throws Exception {
        open(1, 0);
        RangeSeekBar range = top().getView().findViewById(R.id.range_seek_bar);
        // Moving the left thumb a quarter of the way cuts off the start; with the 5 s tone that is
        // about 1250 ms, so start is 1 after integer division and the cut should last 4 s.
        drag(range, 0f, 0.25f);
        int start = range.getSelectedMinValue() / 1000;
        assertTrue(start >= 1);
        click(R.id.spin_format);
        clickPopupItem("MP3");
        click(R.id.btn_info);
        ((EditText) dialog().findViewById(R.id.edt_title)).setText("My Title");
        ((EditText) dialog().findViewById(R.id.edt_artist)).setText("My Artist");
        // fill types the album and taps OK, which saves it together with the title and artist
        // typed just above.
        fill(R.id.edt_album, "My Album", R.id.btn_ok);
        click(R.id.btn_save);
        fill(R.id.edt_name_file, "cut", R.id.btn_local_ok);
        click(R.id.convert);
        // Once Convert is tapped, the progress dialog is the latest dialog.
        ProgressDialog progress = (ProgressDialog) dialog();
        assertTrue(progress.isShowing());
        // The service is destroyed only after its notification has been read.
        ServiceController<ConvertService> service = Host.runUntilStopped();
        Notification note = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The notification text begins with the cut length as hh:mm:ss; with start 1 that is
        // 00:00:04.
        assertTrue(note.extras.getString(Notification.EXTRA_TEXT).startsWith("00:00:0" + (5 - start) + " / "));
        service.destroy();
        idle();

        File cut = new File(out, "cut.mp3");
        Map<String, String> info = Host.probe(cut);
        assertEquals("mp3", info.get("format_name"));
        // ffprobe's duration must be within 0.1 s of the cut length.
        assertEquals(5 - start, Float.parseFloat(info.get("duration")), 0.1);
        assertEquals("My Title", info.get("TAG:title"));
        assertEquals("My Artist", info.get("TAG:artist"));
        assertEquals("My Album", info.get("TAG:album"));
        // After the service finishes, the dialog is closed and complete_convert is toasted.
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.complete_convert), toast());
        List<AudioSave> history = AudioDatabase.getInstance(activity).getAllAudio();
        assertEquals("cut.mp3", history.get(0).getTitle());
        // The history row keeps the file name as its title and the output path in its artist
        // field.
        assertEquals(cut.getPath(), history.get(0).getArtist());
        // The audio list now also shows the new file with the typed tags and the cut length.
        assertTrue(rows(1).contains("My Title | My Artist | 00:0" + (5 - start)));
    }

    @Test
    public void extractAudioFromVideoAsAacCopyAndMp3() throws Exception {
        open(0, 0);
        VideoView video = top().getView().findViewById(R.id.video_view);
        // The VideoView plays the clip from its media store path.
        assertEquals(new File(media, "clip.mp4").getPath(), shadowOf(video).getVideoPath());
        // Tapping the overlay starts playback, and a second tap pauses it.
        click(R.id.foreground_video);
        assertTrue(video.isPlaying());
        click(R.id.foreground_video);
        assertFalse(video.isPlaying());
        // Cutting a quarter of the 4 s clip leaves about 3 s, which the copied output must match
        // within 0.2 s.
        drag(top().getView().findViewById(R.id.video_timeline), 0f, 0.25f);
        click(R.id.btn_save);
        fill(R.id.edt_name_file, "copy", R.id.btn_local_ok);
        convert();
        Map<String, String> info = Host.probe(new File(out, "copy.aac"));
        assertEquals("aac", info.get("format_name"));
        assertEquals(3, Float.parseFloat(info.get("duration")), 0.2);

        // The convert screen is still open after convert returns, so switching to MP3 and saving
        // again produces a second file.
        click(R.id.spin_format);
        clickPopupItem("MP3");
        click(R.id.btn_save);
        fill(R.id.edt_name_file, "sound", R.id.btn_local_ok);
        convert();
        assertEquals("mp3", Host.probe(new File(out, "sound.mp3")).get("format_name"));
    }

    @Test
    public void previewPlaysChosenRangeAndPauses() {
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer as it is created, so the last one in the list is the preview
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open(1, 0);
        drag(top().getView().findViewById(R.id.range_seek_bar), 0f, 0.5f);
        int start = ((RangeSeekBar) top().getView().findViewById(R.id.range_seek_bar)).getSelectedMinValue();
        click(R.id.iv_play_pause);
        MediaPlayer preview = players.get(players.size() - 1);
        assertTrue(preview.isPlaying());
        // Preview starts at the range's start; getSelectedMinValue and getCurrentPosition are
        // compared as equal, both in ms.
        assertEquals(start, preview.getCurrentPosition());
        click(R.id.iv_play_pause);
        assertFalse(preview.isPlaying());
    }

    @Test
    public void cancelStopsConversionAndDeletesOutput() throws Exception {
        open(1, 0);
        click(R.id.btn_save);
        fill(R.id.edt_name_file, "cancelled", R.id.btn_local_ok);
        click(R.id.convert);
        // The service is started but not run to its end, so the job is still running when Cancel
        // is pressed.
        ServiceController<ConvertService> service = Robolectric.buildService(ConvertService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        ((ProgressDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel stops the service from outside, rather than the service stopping itself.
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        service.destroy();
        idle();
        // Gives the conversion 300 ms to end and remove its partial output before the file is
        // checked.
        Thread.sleep(300);
        assertFalse(new File(out, "cancelled.mp3").exists());
        assertEquals(activity.getString(R.string.cancel_convert), toast());
        // MainActivity.convertCancelled reads 0 once the cancel has been handled.
        assertEquals(0, MainActivity.convertCancelled);
        assertTrue(AudioDatabase.getInstance(activity).getAllAudio().isEmpty());
    }

    @Test
    public void failedConversionClosesDialogAndLeavesNoOutput() throws Exception {
        // Three bytes that are no valid MP3, in a folder outside the media store, inserted by hand
        // with a 5 s length so an audio row appears for them.
        File broken = new File(temp(), "broken.mp3");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "Broken");
        values.put(MediaStore.Audio.Media.DATA, broken.getPath());
        values.put(MediaStore.Audio.Media.DURATION, 5000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The update_data broadcast makes the lists reload so they include the Broken entry.
        activity.sendBroadcast(new Intent("update_data"));
        idle();
        open(1, 0);
        click(R.id.btn_save);
        fill(R.id.edt_name_file, "broken", R.id.btn_local_ok);
        click(R.id.convert);
        Dialog progress = dialog();
        Host.runStartedService();
        // ffmpeg fails, so the dialog closes, cannot_convert_this_file is toasted, and neither a
        // file nor a history row is left.
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.cannot_convert_this_file), toast());
        assertFalse(new File(out, "broken.mp3").exists());
        assertTrue(AudioDatabase.getInstance(activity).getAllAudio().isEmpty());
    }

    @Test
    public void historyListsNewestFirstSearchesAndDeletesAll() throws Exception {
        // Two conversions in order; the history must show the later one first.
        convertTone("first");
        convertTone("second");
        clickMenu(R.id.item_history);
        RecyclerView rows = top().getView().findViewById(R.id.recycle_view);
        assertEquals("second.mp3", title(rows, 0));
        assertEquals("first.mp3", title(rows, 1));
        Menu menu = ((Toolbar) top().getView().findViewById(R.id.toolbar)).getMenu();
        ((SearchView) menu.findItem(R.id.itemSearch).getActionView()).setQuery("FIR", false);
        idle();
        // FIR matches only first.mp3, ignoring case.
        assertEquals(1, rows.getAdapter().getItemCount());
        ((SearchView) menu.findItem(R.id.itemSearch).getActionView()).setQuery("", false);
        idle();
        // The query is cleared first, so both rows show when Delete All is confirmed; then rows,
        // files and records all go.
        menu.performIdentifierAction(R.id.itemDeleteAll, 0);
        idle();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertFalse(new File(out, "first.mp3").exists());
        assertTrue(AudioDatabase.getInstance(activity).getAllAudio().isEmpty());
    }

    @Test
    public void historyItemPlaysInPlaybackDialog() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        convertTone("played");
        // The listener is set after the conversion, so only players made from the history screen
        // are recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        clickMenu(R.id.item_history);
        // Tapping a row opens the playback dialog, which starts playing at once.
        clickRow(top().getView().findViewById(R.id.recycle_view), 0);
        Dialog playback = dialog();
        assertEquals("played.mp3", ((TextView) playback.findViewById(R.id.file_name_text_view)).getText().toString());
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // The seek bar spans the player's whole duration.
        assertEquals(player.getDuration(), ((SeekBar) playback.findViewById(R.id.seekbar)).getMax());
        playback.findViewById(R.id.fab_play).performClick();
        assertFalse(player.isPlaying());
    }

    @Test
    public void historyItemOptionsShareDetailsRenameOpenEditDelete() throws Exception {
        convertTone("song");
        clickMenu(R.id.item_history);
        RecyclerView rows = top().getView().findViewById(R.id.recycle_view);
        // Share starts a chooser whose wrapped intent sends the file as a content URI.
        option(rows, R.id.btn_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        option(rows, R.id.btn_detail);
        assertTrue(((TextView) dialog().findViewById(R.id.tvFilePath)).getText().toString()
                .endsWith(new File(out, "song.mp3").getPath()));
        // Rename changes both the file on disk and the row title, keeping the extension.
        option(rows, R.id.btn_rename);
        fill(R.id.edtRename, "renamed", R.id.btnYes);
        assertTrue(new File(out, "renamed.mp3").exists());
        assertEquals("renamed.mp3", title(rows, 0));
        option(rows, R.id.btn_open_file);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/*", open.getType());
        // Edit file opens a market link.
        option(rows, R.id.btn_edit_file);
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        // Delete, once confirmed, removes both the file and its row.
        option(rows, R.id.btn_delete);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(out, "renamed.mp3").exists());
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    @Test
    public void settingsChoosesSaveFolderForNextConversion() throws Exception {
        clickMenu(R.id.item_setting);
        TextView folder = top().getView().findViewById(R.id.source_save_file);
        // The folder shown is the one startApp stored in the preferences, with a trailing slash.
        assertEquals(out.getPath() + "/", folder.getText().toString());
        click(R.id.local_save_file);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", pick.getAction());
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // Answers the folder picker with the Music tree on the primary volume; the screen shows it
        // as a file path with a trailing slash.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music")));
        idle();
        assertEquals(music.getPath() + "/", folder.getText().toString());
        back();
        // After going back, a new conversion lands in the chosen folder.
        convertTone("saved");
        assertTrue(new File(music, "saved.mp3").exists());
    }

    @Test
    public void settingsSharesFeedbackRateMoreAppsAndVersion() {
        clickMenu(R.id.item_setting);
        click(R.id.other);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share-app text ends with the package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getPackageName()));
        click(R.id.feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        click(R.id.rate_app);
        // Rate opens the market page for this package.
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.more_app);
        assertTrue(dialog().isShowing());
        click(R.id.version);
        assertEquals("Version: 1.0", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void backAtRootAsksAndExits() {
        // At the root, back opens an exit question; confirming it finishes the activity.
        back();
        AlertDialog exit = (AlertDialog) dialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Converts the whole tone to an MP3 of this name from the convert screen, which stays open.
     */
    void convertTone(String name) throws Exception {
        // Opens the first audio row only when no convert screen is on top.
        if (!(top() instanceof ConvertFragment)) {
            open(1, 0);
        }
        click(R.id.btn_save);
        fill(R.id.edt_name_file, name, R.id.btn_local_ok);
        convert();
        // Leaves the convert screen if it is still showing once the service has run.
        if (top() instanceof ConvertFragment) {
            back();
        }
    }

    /**
     * Opens a history row's options sheet and taps one of them.
     */
    void option(RecyclerView rows, int id) {
        // Always uses row 0, which holds the newest entry.
        click(rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_more));
        dialog().findViewById(id).performClick();
        idle();
    }

    static String title(RecyclerView rows, int row) {
        return ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.name_song)).getText().toString();
    }

    File temp() throws Exception {
        // A fresh temp folder for each call, which addMedia has not scanned.
        return Files.createTempDirectory("in").toFile();
    }

    String rows(int tab) {
        // Selects the tab so its list is laid out, then splits the screen text at each Tab header;
        // part 0 is whatever comes before the first header, so tab n is part n+1.
        list(tab);
        return StartApp.screen(activity).split("Tab \\w+\n")[tab + 1];
    }
}
