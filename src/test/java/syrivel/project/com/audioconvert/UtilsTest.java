/*
 * Robolectric tests for the helpers the screens rely on. copy moves real files between
 * TemporaryFolder directories and turns each listener callback into a string, so every copy test
 * checks one ordered event list plus the files left on disk. The other tests pin ffmpeg progress
 * parsing, duration, time and size formatting at their boundaries, the history database round trip
 * by row id, and the case-insensitive search filters. file and read write and read UTF-8 text, and
 * row flattens a history row into one comparable string.
 */
package syrivel.project.com.audioconvert;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import syrivel.project.com.audioconvert.model.AudioEnity;
import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.model.VideoEnity;
import syrivel.project.com.audioconvert.utils.AudioDatabase;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.utils.file.FileCopyTask;
import syrivel.project.com.audioconvert.utils.file.FileInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FileCopyTask, the history database and the MediaUtils rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * A storage tree URI stored in the last column of the second row, to show it comes back
     * unchanged.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3AMusic";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void moveWritesDestinationAndRemovesSource() throws Exception {
        File source = file(temp.newFolder("src"), "a.mp3", "new");
        File dest = temp.newFolder("dst");
        // The listener must see the progress text for the single file, then onComplete, then
        // progress 1, in that order; the source is gone afterwards.
        assertEquals(Arrays.asList("text 100%\na.mp3", "complete", "progress 1"), copy(source, dest));
        assertFalse(source.exists());
        assertEquals("new", read(new File(dest, "a.mp3")));
        // a folder goes into a sibling whose name starts with its own
        File folder = temp.newFolder("music");
        file(folder, "b.mp3", "folder");
        // music2 starts with the same characters as music, yet the expected events hold no
        // "overlap" and the folder lands whole as music/b.mp3 inside it.
        File sibling = temp.newFolder("music2");
        assertEquals(Arrays.asList("text 100%\nb.mp3", "complete", "progress 1"), copy(folder, sibling));
        assertEquals("folder", read(new File(sibling, "music/b.mp3")));
    }

    @Test
    public void nameTakenInDestinationIsReportedAndKept() throws Exception {
        File source = file(temp.newFolder("src"), "a.mp3", "new");
        File dest = temp.newFolder("dst");
        file(dest, "a.mp3", "old");
        // With a.mp3 already in dst the task reports onComplete and then the numbered duplicate
        // list, sends no progress, leaves the source in place and keeps the old content.
        assertEquals(Arrays.asList("complete", "duplicates 1. a.mp3\n"), copy(source, dest));
        assertTrue(source.exists());
        assertEquals("old", read(new File(dest, "a.mp3")));
    }

    @Test
    public void destinationWithoutSpaceIsReported() throws Exception {
        // procfs has no blocks, so its usable space is 0 on every Linux host
        File dest = new File("/proc");
        // Guards the premise: if the host reported free space here, the no-space branch would not
        // run.
        assertEquals(0, dest.getUsableSpace());
        File source = file(temp.newFolder("src"), "a.mp3", "new");
        // Only onComplete and onNoSpace arrive, and the source is not moved.
        assertEquals(Arrays.asList("complete", "nospace"), copy(source, dest));
        assertTrue(source.exists());
    }

    @Test
    public void parseTimeReadsFfmpegProgressLines() {
        // The hh:mm:ss after time= becomes whole seconds with the hundredths dropped: 01:02:05.04
        // gives 3600 + 120 + 5 = 3725.
        assertEquals(3, MediaUtils.parseTime("size=      48kB time=00:00:03.00 bitrate= 130.7kbits/s speed= 114x", 5));
        assertEquals(3725, MediaUtils.parseTime("size=   58180kB time=01:02:05.04 bitrate= 128.0kbits/s speed= 301x", 4000));
        // A Duration line has no time= field and N/A is not a time, so both give 0.
        assertEquals(0, MediaUtils.parseTime("  Duration: 00:00:05.00, start: 0.000000, bitrate: 705 kb/s", 5));
        assertEquals(0, MediaUtils.parseTime("size=       0kB time=N/A bitrate=N/A speed=N/A", 5));
        // 5.04 s would give 5, but the result is held to the second argument, 4.
        assertEquals(4, MediaUtils.parseTime("size=      80kB time=00:00:05.04 bitrate= 130.1kbits/s speed= 120x", 4));
    }

    @Test
    public void formatsAtBoundaries() {
        // formatDuration takes milliseconds and truncates to mm:ss: 59999 ms is still 00:59, and
        // 3725000 ms is 62 min 5 s, shown as 62:05 since minutes are not carried into hours.
        assertEquals("00:59 01:00 62:05", MediaUtils.formatDuration(59999) + " " + MediaUtils.formatDuration(60000)
                + " " + MediaUtils.formatDuration(3725000));
        // formatTime carries into hours: one millisecond short of an hour is 00:59:59.
        assertEquals("00:59:59 01:00:00", MediaUtils.formatTime(3599999) + " " + MediaUtils.formatTime(3600000));
        // 1047552 is 1023 × 1024, so it stays in KB; 1048576 is 1024 × 1024 and is the first value
        // shown in MB.
        assertEquals("0.00 KB 1023.00 KB 1.00 MB", MediaUtils.formatSize(0) + " " + MediaUtils.formatSize(1047552)
                + " " + MediaUtils.formatSize(1048576));
    }

    @Test
    public void databaseRowsMapAndChangeById() {
        // One database per Robolectric application; the assertions below expect it to hold only
        // the two rows added here, in insertion order.
        AudioDatabase db = AudioDatabase.getInstance(RuntimeEnvironment.getApplication());
        long before = System.currentTimeMillis();
        db.addAudio("a.mp3", "/out/a.mp3", 5000L, "78.13 Kb", null);
        db.addAudio("b.m4a", "/out/b.m4a", 3000L, "1.20 Mb", TREE);
        List<AudioSave> rows = db.getAllAudio();
        // A null tree URI comes back as an empty last column.
        assertEquals("a.mp3|/out/a.mp3|5000|78.13 Kb|", row(rows.get(0)));
        assertEquals("b.m4a|/out/b.m4a|3000|1.20 Mb|" + TREE, row(rows.get(1)));
        // getSize holds the time the row was added, checked to fall between before and now.
        assertTrue(rows.get(0).getSize() >= before && rows.get(0).getSize() <= System.currentTimeMillis());
        // Updates and the delete address rows by the id read back, so the surviving row keeps its
        // duration and size text.
        db.updateName("c.mp3", rows.get(0).getId());
        db.updatePath("/out/c.mp3", rows.get(0).getId());
        db.deleteAudio(rows.get(1).getId());
        rows = db.getAllAudio();
        assertEquals(1, rows.size());
        assertEquals("c.mp3|/out/c.mp3|5000|78.13 Kb|", row(rows.get(0)));
    }

    @Test
    public void filtersMatchTitlesIgnoringCase() {
        AudioEnity sine = new AudioEnity("Sine Song", "Sine Song", "Tone Artist", "/m/tone.wav", "5000",
                "/m/tone.wav", 5000, "", "audio/wav");
        AudioEnity other = new AudioEnity("Drum", "Drum", null, "/m/drum.wav", "5000", "/m/drum.wav", 5000, "", "audio/wav");
        // Case is ignored: "sINE" matches "Sine Song", and the entry with a null third field is
        // passed over without error.
        assertEquals(Collections.singletonList(sine), MediaUtils.filterAudios(Arrays.asList(other, sine), "sINE"));
        VideoEnity clip = new VideoEnity("Holiday Clip", null, null, "/m/clip.mp4", "clip.mp4", "4000", "160x120");
        VideoEnity movie = new VideoEnity("Movie", null, null, "/m/movie.avi", "movie.avi", "4000", "160x120");
        // "CLIP" matches the entry whose name and file hold "Clip" or "clip" and drops the movie.
        assertEquals(Collections.singletonList(clip), MediaUtils.filterVideos(Arrays.asList(movie, clip), "CLIP"));
        AudioSave saved = new AudioSave(1, "AC_10_00_00.mp3", "/out/AC_10_00_00.mp3", 5000, "1 Kb", 0, "");
        AudioSave song = new AudioSave(2, "song.mp3", "/out/song.mp3", 5000, "1 Kb", 0, "");
        // The lower-case query matches the upper-case name "AC_10_00_00.mp3" but not "song.mp3".
        assertEquals(Collections.singletonList(saved), MediaUtils.filter(Arrays.asList(song, saved), "ac_"));
    }

    private static File file(File folder, String name, String content) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * AudioSave's getters hold the columns under other names: title is the name, artist the path,
     * duration the duration, path the size text and album the tree URI.
     */
    private static String row(AudioSave save) {
        return save.getTitle() + "|" + save.getArtist() + "|" + save.getDuration() + "|" + save.getPath()
                + "|" + save.getAlbum();
    }

    /**
     * Moves (mode 18) the file into the folder, running the task on this thread, and returns what
     * its listener was told, in order.
     */
    private static List<String> copy(File source, File dest) {
        // The task reads the path, the label used in its messages and the directory flag from each
        // FileInfo.
        FileInfo item = new FileInfo(source.getPath());
        item.setLabel(source.getName());
        item.setDirectory(source.isDirectory());
        List<String> events = new ArrayList<>();
        new FileCopyTask(RuntimeEnvironment.getApplication(), new ArrayList<>(Collections.singletonList(item)),
                dest.getPath(), 18).setListener(new FileCopyTask.CopyListener() {
            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onProgress(int newValue) {
                events.add("progress " + newValue);
            }

            @Override
            public void onFolderOverlap(FileInfo folder) {
                events.add("overlap");
            }

            @Override
            public void onProgressText(String msg) {
                events.add("text " + msg);
            }

            @Override
            public void onDuplicates(String msg, ArrayList<FileInfo> items) {
                events.add("duplicates " + msg);
            }

            @Override
            public void onNoSpace() {
                events.add("nospace");
            }

            @Override
            public void onFailures(String msg) {
                events.add("failures " + msg);
            }
        }).executeOnExecutor(Runnable::run);
        // Callbacks the task posts to the main looper run only when the looper is idled here;
        // without this, the returned list would miss them.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }
}
