/*
 * Plays one saved audio entry in a dialog with a play/pause button, a seek bar and labels for
 * elapsed and total time. The entry comes in as a Parcelable argument set by withAudio and is read
 * in onCreate, before onCreateDialog builds the view and starts playback at once. One MediaPlayer
 * is created on demand by startPlayback or startPlaybackAt and freed by stopPlayback on
 * completion, pause or destroy, which leaves the field null again. The playing flag and
 * progressUpdater, a runnable that reposts itself every second on the fragment's handler, are
 * state shared by the button, the seek bar and the lifecycle callbacks.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.LightingColorFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.view.activity.MainActivity;

import java.io.IOException;

public class PlaybackDialogFragment extends DialogFragment {
    private static final String TAG = "PlaybackFragment";

    /**
     * Set in onCreate from the arguments; its title and duration fill the labels, and its
     * getArtist() value is the player's data source.
     */
    private AudioSave audio;
    private Handler handler = new Handler();
    private CardView cardView;
    /**
     * Null means no playback session exists; togglePlayback, the seek bar listener and the
     * lifecycle callbacks branch on this to decide between creating a player and driving the
     * current one.
     */
    private MediaPlayer mediaPlayer = null;
    private SeekBar seekBar = null;
    private FloatingActionButton playFab = null;
    private TextView currentProgressView = null;
    private TextView fileNameView = null;
    private TextView fileLengthView = null;

    /**
     * Holds the state before the next button press: togglePlayback receives it, then it is
     * flipped, so false means the next press starts or resumes.
     */
    private boolean playing = false;

    public static final String KEY_RECORDING_ITEM = "recording_item";

    /**
     * Returns a new instance, not this one, so callers must show the returned fragment, as
     * RecordingListFragment does with new PlaybackDialogFragment().withAudio(item).show(...).
     */
    public PlaybackDialogFragment withAudio(AudioSave item) {
        PlaybackDialogFragment playback = new PlaybackDialogFragment();
        Bundle b = new Bundle();
        b.putParcelable(KEY_RECORDING_ITEM, item);
        playback.setArguments(b);
        return playback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        // Needs the arguments bundle set by withAudio; a fragment created any other way has no
        // arguments and fails here.
        audio = bundle.getParcelable(KEY_RECORDING_ITEM);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View mediaView = inflater.inflate(R.layout.fragment_media_playback, null);
        fileNameView = mediaView.findViewById(R.id.file_name_text_view);
        fileLengthView = mediaView.findViewById(R.id.file_length_text_view);
        currentProgressView = mediaView.findViewById(R.id.current_progress_text_view);
        cardView = mediaView.findViewById(R.id.card_view);
        cardView.setCardBackgroundColor(getResources().getColor(R.color.back_ground));
        /* playback seek bar */
        seekBar = mediaView.findViewById(R.id.seekbar);
        // Using the same colour as both multiply and add factor tints the progress track and the
        // thumb in one colour.
        LightingColorFilter progressColor = new LightingColorFilter(getResources().getColor(R.color.color_blue_green),
                getResources().getColor(R.color.color_blue_green));
        seekBar.getProgressDrawable().setColorFilter(progressColor);
        seekBar.getThumb().setColorFilter(progressColor);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by progressUpdater each second,
                // which also reach this listener and would otherwise seek the player on every
                // tick.
                if (mediaPlayer != null && fromUser) {
                    /* If the user moved the seek bar while a player exists */
                    mediaPlayer.seekTo(progress);
                    // Pending updates are removed before reposting so a user drag does not leave
                    // two update chains running side by side.
                    handler.removeCallbacks(progressUpdater);
                    currentProgressView.setText(MediaUtils.formatDuration(mediaPlayer.getCurrentPosition()));
                    scheduleProgressUpdate();
                } else if (mediaPlayer == null && fromUser) {
                    /* If the user scrubbed the progress bar and playback hasn't started yet */
                    startPlaybackAt(progress);
                    scheduleProgressUpdate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                /* If the user touches the slider */
                if (mediaPlayer != null)
                    handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                /* If the user releases the slider */
                if (mediaPlayer != null) {
                    handler.removeCallbacks(progressUpdater);
                    mediaPlayer.seekTo(seekBar.getProgress());
                    currentProgressView.setText(MediaUtils.formatDuration(mediaPlayer.getCurrentPosition()));
                    scheduleProgressUpdate();
                }
            }
        });

        /* floating action button (play, pause) */
        playFab = mediaView.findViewById(R.id.fab_play);
        // The flag is passed before it is flipped, so togglePlayback sees the state as it was when
        // the button was pressed.
        playFab.setOnClickListener(v -> {
            togglePlayback(playing);
            /* flip the boolean to represent the current state of the system to the user */
            playing = !playing;
        });

        /* sets file information */
        fileNameView.setText(audio.getTitle());
        fileLengthView.setText(MediaUtils.formatDuration(audio.getDuration()));

        builder.setView(mediaView);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        /* Start playback from the beginning */
        togglePlayback(playing);
        /* flip the boolean to represent the current state of the system to the user */
        playing = !playing;

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        /* improve the dialog appearance with some styling */
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // disable buttons from dialog
        AlertDialog d = (AlertDialog) getDialog();
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
        Button neutralButton = d.getButton(Dialog.BUTTON_NEUTRAL);
        positiveButton.setEnabled(false);
        negativeButton.setEnabled(false);
        neutralButton.setEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing the host frees the player; stopPlayback also resets playing, so the next button
        // press builds a new player from the start.
        if (mediaPlayer != null) {
            /* stop playback when the dialog is paused */
            stopPlayback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            stopPlayback();
        }
    }

    /**
     * Decision by case: not playing with no player starts a new one, not playing with a player
     * resumes it, and playing pauses it.
     */
    private void togglePlayback(boolean playing) {
        if (!playing) {
            if (mediaPlayer == null) {
                startPlayback();
            } else {
                resumePlayback();
            }
        } else {
            pausePlayback();
        }
    }

    /**
     * Each run reposts itself while a player exists, so the chain ends once stopPlayback nulls the
     * player or the callbacks are removed.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                int currentPosition = mediaPlayer.getCurrentPosition(); // In milliseconds
                // The seek bar maximum is set to the duration in milliseconds, so the position in
                // milliseconds maps straight onto the progress.
                seekBar.setProgress(currentPosition);
                currentProgressView.setText(MediaUtils.formatDuration(mediaPlayer.getCurrentPosition()));
                scheduleProgressUpdate();
            }
        }
    };

    private void startPlayback() {
        playFab.setImageResource(R.drawable.ic_pause_black_24dp);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audio.getArtist());
            // prepare() blocks until the source is ready, which makes getDuration() on the next
            // line usable as the seek bar maximum.
            mediaPlayer.prepare();
            seekBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.setOnPreparedListener(mp -> mediaPlayer.start());
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    ((MainActivity) getContext()).showInterstitialAd(true);
                    stopPlayback();
                }
            });
        } catch (IOException e) {
            // An IOException is only logged; the scheduling and keep-screen-on steps after the try
            // still run.
            Log.e(TAG, "prepare() failed");
        }
        scheduleProgressUpdate();
        // Keeps the screen awake during playback; stopPlayback clears the same flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void startPlaybackAt(int progress) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audio.getArtist());
            mediaPlayer.prepare();
            seekBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.seekTo(progress);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    ((MainActivity) getContext()).showInterstitialAd(true);
                    stopPlayback();
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void pausePlayback() {
        playFab.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    private void resumePlayback() {
        playFab.setImageResource(R.drawable.ic_pause_black_24dp);
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        scheduleProgressUpdate();
    }

    /**
     * Requires a non-null player; onPause and onDestroy check for one, and the completion listener
     * runs only on a live player.
     */
    private void stopPlayback() {
        playFab.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        handler.removeCallbacks(progressUpdater);
        // Stop, reset and release run in that order, then the field is nulled so togglePlayback
        // will create a fresh player next time.
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
        seekBar.setProgress(seekBar.getMax());
        // Clears the shared flag so the next button press starts a new player instead of pausing.
        playing = false;
        // After a stop the elapsed label shows the full length and the seek bar sits at its
        // maximum, showing a finished track.
        currentProgressView.setText(fileLengthView.getText());
        seekBar.setProgress(seekBar.getMax());
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void scheduleProgressUpdate() {
        // A fixed 1000 ms delay, so the seek bar and elapsed label refresh once per second.
        handler.postDelayed(progressUpdater, 1000);
    }
}
