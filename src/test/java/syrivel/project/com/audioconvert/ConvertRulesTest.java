/*
 * Checks, through the app's own screens, which ffmpeg arguments the convert screen hands to
 * ConvertService for each kind of source and chosen format, and which requests it turns away with
 * a toast instead of starting the service. Each test starts from the app launched by AppTestBase
 * on tone.wav and clip.mp4. Tests that need the M4A, FLAC and AVI sources call withExtraMedia
 * first, so a fresh MainActivity lists them. convertArgs reads the arguments from the start intent
 * before the service runs, and output probes the file named by the last argument, so a test checks
 * both what was asked and what ffmpeg produced.
 */
package syrivel.project.com.audioconvert;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.model.Data;
import syrivel.project.com.audioconvert.service.ConvertService;
import syrivel.project.com.audioconvert.utils.AudioDatabase;
import syrivel.project.com.audioconvert.view.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of the convert screen: the ffmpeg arguments chosen per source and format, and what
 * it refuses.
 */
public class ConvertRulesTest extends AppTestBase {
    /**
     * Folder of the extra sources; it is static, so every test in this class shares the files once
     * they are made.
     */
    static File extra;

    /**
     * More sources: an M4A and a FLAC with title tags and an AVI video (title "movie").
     */
    @BeforeClass
    public static void makeExtraMedia() throws Exception {
        // Skips making the files again when an earlier call already made them.
        if (extra != null) {
            return;
        }
        extra = Files.createTempDirectory("extra").toFile();
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=550:duration=5", "-c:a", "aac",
                "-metadata", "title=Mfour Tune", new File(extra, "tune.m4a").getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=330:duration=5",
                "-metadata", "title=Flac Tune", new File(extra, "tune.flac").getPath());
        // The AVI carries PCM sound, unlike clip.mp4's AAC, so the video test can compare the
        // arguments for the two sources.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=4", "-f", "lavfi", "-i",
                "sine=frequency=660:duration=4", "-c:v", "mpeg4", "-c:a", "pcm_s16le", "-shortest",
                new File(extra, "movie.avi").getPath());
    }

    @Test
    public void audioArgsFollowFormatBitrateAndSource() throws Exception {
        // Relaunches with the extra sources so the audio list has rows titled Mfour Tune and Flac
        // Tune.
        withExtraMedia();
        openTitled(1, "Sine Song");
        click(R.id.spin_format);
        clickPopupItem("M4A");
        click(R.id.spin_bitrate);
        clickPopupItem("192kbps");
        // For the WAV source going to M4A at 192kbps, the arguments map only the audio stream,
        // resample to 44100 Hz and set the chosen bitrate, and the output extension follows the
        // format.
        String args = convertArgs();
        assertTrue(args, args.contains(" -map 0:a -ar 44100 -b:a 192k ") && args.endsWith(".m4a"));
        assertTrue(output(args).get("format_name").contains("m4a"));
        back();
        openTitled(1, "Mfour Tune");
        args = convertArgs();
        // With no format or bitrate chosen, the M4A source's arguments begin with its input and
        // carry no -b:a at all, unlike the WAV case above.
        assertTrue(args, args.startsWith("-i " + new File(extra, "tune.m4a")) && !args.contains("-b:a"));
        back();
        openTitled(1, "Flac Tune");
        click(R.id.spin_format);
        clickPopupItem("WAV");
        args = convertArgs();
        // With no bitrate chosen, 128k is used, here for the FLAC source going to WAV.
        assertTrue(args, args.contains(" -map 0:a -ar 44100 -b:a 128k ") && args.endsWith(".wav"));
        assertEquals("wav", output(args).get("format_name"));
    }

    @Test
    public void videoArgsFollowSourceAndFormat() throws Exception {
        withExtraMedia();
        openTitled(0, "clip");
        String args = convertArgs();
        // clip.mp4's AAC track is copied rather than re-encoded, and the default output is .aac.
        assertTrue(args, args.contains(" -acodec copy ") && args.endsWith(".aac"));
        back();
        openTitled(0, "movie");
        click(R.id.spin_format);
        clickPopupItem("M4A");
        args = convertArgs();
        // Unlike clip.mp4, the AVI's sound is re-encoded for M4A, at 44100 Hz and 128k.
        assertTrue(args, args.contains(" -ar 44100 -b:a 128k ") && args.endsWith(".m4a"));
        Map<String, String> info = output(args);
        // The output must be audio only: ffprobe reports no video width for it.
        assertTrue(info.get("format_name").contains("m4a") && !info.containsKey("width"));
        click(R.id.spin_format);
        clickPopupItem("MP3");
        // Changing the format again on the same screen rebuilds the arguments; for MP3 they map
        // only the audio stream and name no -f mp3, so ffmpeg takes the container from the .mp3
        // extension.
        args = convertArgs();
        assertTrue(args, args.contains(" -map 0:a -ar 44100 -b:a 128k ") && !args.contains("-f mp3")
                && args.endsWith(".mp3"));
    }

    @Test
    public void shortRangesAreRefused() {
        open(1, 0);
        // Moving the left thumb to 90% of the 5 s tone leaves about 0.5 s, which the screen
        // refuses with time_fail.
        drag(top().getView().findViewById(R.id.range_seek_bar), 0f, 0.9f);
        click(R.id.convert);
        assertRefused(R.string.time_fail);
        back();
        open(0, 0);
        // On the 4 s clip, dragging the timeline from the start to the very end leaves almost no
        // range, which is refused the same way.
        drag(top().getView().findViewById(R.id.video_timeline), 0f, 1f);
        click(R.id.convert);
        assertRefused(R.string.time_fail);
    }

    @Test
    public void existingOutputIsRefused() throws Exception {
        // A one-byte file already holds the name; after the refusal it must still be one byte,
        // showing it was not overwritten.
        File taken = new File(out, "taken.mp3");
        Files.write(taken.toPath(), new byte[]{1});
        open(1, 0);
        click(R.id.btn_save);
        fill(R.id.edt_name_file, "taken", R.id.btn_local_ok);
        click(R.id.convert);
        assertRefused(R.string.same_name_file);
        assertEquals(1, taken.length());
    }

    @Test
    public void tagAndNameDialogsRefuseEmptyAndTakenNames() throws Exception {
        open(1, 0);
        click(R.id.btn_info);
        // A blank artist is rejected with a toast, and the dialog stays open for another try.
        fill(R.id.edt_artist, "", R.id.btn_ok);
        assertEquals(text(R.string.cannot_empty_name), toast());
        assertTrue(dialog().isShowing());
        dialog().findViewById(R.id.btn_cancel).performClick();
        click(R.id.btn_save);
        // A name made only of spaces counts as empty.
        fill(R.id.edt_name_file, "  ", R.id.btn_local_ok);
        assertEquals(text(R.string.path_not_empty), toast());
        assertTrue(dialog().isShowing());
        fill(R.id.edt_name_file, "first", R.id.btn_local_ok);
        convert();
        assertTrue(new File(out, "first.mp3").exists());
        back();
        open(1, 0);
        click(R.id.btn_save);
        // Once first.mp3 exists, the same name is refused in the dialog, before Convert is tapped.
        fill(R.id.edt_name_file, "first", R.id.btn_local_ok);
        assertEquals(text(R.string.name_file_exist), toast());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void secondStartWhileConvertingKeepsTheFirstJob() throws Exception {
        open(1, 0);
        click(R.id.btn_save);
        fill(R.id.edt_name_file, "first", R.id.btn_local_ok);
        // a double tap: both taps land before the progress dialog opens
        View convert = top().getView().findViewById(R.id.convert);
        // Both clicks run before idle, so both start intents are queued before the progress dialog
        // can come up.
        convert.performClick();
        convert.performClick();
        idle();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ConvertService> service = Robolectric.buildService(ConvertService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The second start is answered with task_is_running instead of a second job.
        assertEquals(text(R.string.task_is_running), toast());
        // The conversion runs off the main thread, so the loop keeps draining the main looper
        // until the service stops itself.
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            idle();
            Thread.sleep(20);
        }
        service.destroy();
        idle();
        List<AudioSave> history = AudioDatabase.getInstance(activity).getAllAudio();
        // A single history row shows that the second start left no second conversion; the row's
        // artist field holds the output path.
        assertEquals(1, history.size());
        assertEquals(new File(out, "first.mp3").getPath(), history.get(0).getArtist());
        assertEquals("mp3", Host.probe(new File(out, "first.mp3")).get("format_name"));
    }

    /**
     * Adds the extra sources to the media store and starts the app again, so its lists show them.
     */
    private void withExtraMedia() {
        // Registers the extra files in the media store before the activity is rebuilt, so its
        // lists read them.
        Host.addMedia(extra);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void openTitled(int tab, String title) {
        click(row(list(tab), title));
    }

    /**
     * Taps Convert, runs the service it started and returns its ffmpeg arguments, joined by spaces.
     */
    private String convertArgs() throws Exception {
        click(R.id.convert);
        // Peeks rather than takes, so runStartedService still finds the intent; null means the
        // screen refused, and the toast text becomes the failure message.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertNotNull(toast(), started);
        Host.runStartedService();
        // The arguments come from the Data parcelable stored under DATA in the start intent.
        return String.join(" ", ((Data) started.getParcelableExtra("DATA")).getArgs());
    }

    /**
     * What ffprobe reads of the output file, the last of the arguments.
     */
    private static Map<String, String> output(String args) {
        // Everything after the last space is taken as the output path, so the path must hold no
        // spaces.
        return Host.probe(new File(args.substring(args.lastIndexOf(' ') + 1)));
    }

    private void assertRefused(int message) {
        assertEquals(text(message), toast());
        // A refusal means no service was queued; the toast is reset so a later assertRefused
        // cannot pass on this message.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        ShadowToast.reset();
    }

    private String text(int id) {
        return activity.getString(id);
    }
}
