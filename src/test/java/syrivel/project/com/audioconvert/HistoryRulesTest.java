package syrivel.project.com.audioconvert;


import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import syrivel.project.com.audioconvert.utils.AudioDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of renaming a converted file from the history.
 */
public class HistoryRulesTest extends AppTestBase {

    @Test
    public void renameRefusesEmptyTakenAndMissingFiles() throws Exception {
        File alpha = saved("alpha.mp3", "A");
        File beta = saved("beta.mp3", "B");
        clickMenu(R.id.item_history);
        rename("alpha.mp3", "  ");
        assertEquals(activity.getString(R.string.input_name_record_again), toast());
        rename("alpha.mp3", "beta");
        assertEquals(activity.getString(R.string.same_name_file), toast());
        assertTrue(alpha.exists());
        assertEquals("B", new String(Files.readAllBytes(beta.toPath()), "UTF-8"));
        assertEquals("alpha.mp3", AudioDatabase.getInstance(activity).getAllAudio().get(0).getTitle());
        // the file went away outside the app, so it cannot be renamed and its row stays
        assertTrue(alpha.delete());
        rename("alpha.mp3", "gamma");
        assertEquals(activity.getString(R.string.fail_rename), toast());
        assertEquals(alpha.getPath(), AudioDatabase.getInstance(activity).getAllAudio().get(0).getArtist());
    }

    /**
     * A file in the save folder and its history row, as a finished conversion leaves them.
     */
    private File saved(String name, String content) throws Exception {
        File file = new File(out, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        AudioDatabase.getInstance(activity).addAudio(name, file.getPath(), 5000L, "0.00 Kb", null);
        return file;
    }

    /**
     * Opens the options of the history row with this title, taps Rename and submits the name.
     */
    private void rename(String title, String name) {
        click(row(top().getView().findViewById(R.id.recycle_view), title).findViewById(R.id.iv_more));
        click(dialog().findViewById(R.id.btn_rename));
        fill(R.id.edtRename, name, R.id.btnYes);
    }
}
