/*
 * Runs a conversion screen for one audio or video item passed in the fragment arguments. It
 * previews the source and lets the user pick a time range, output format, bitrate, metadata and
 * file name, then turns those choices into ffmpeg-style command-line arguments for ConvertService.
 * initViews() must run first, because findViews() binds the widgets that every click handler and
 * menu relies on. The popup menus and dialogs only write shared fields (selectedExtension,
 * selectedBitrate, bitrateValue, useM4a, copyAac, customName, savePath, title, artist, album).
 * startConvert() reads those fields, builds the output path and argument array, and
 * startConvertService() clears the per-task fields so the next conversion starts fresh.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.custom.RangeSeekBar;
import syrivel.project.com.audioconvert.model.AudioEnity;
import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.model.Data;
import syrivel.project.com.audioconvert.model.VideoEnity;
import syrivel.project.com.audioconvert.service.ConvertService;
import syrivel.project.com.audioconvert.utils.AudioDatabase;
import syrivel.project.com.audioconvert.utils.FileUtils;
import syrivel.project.com.audioconvert.utils.Preferences;
import syrivel.project.com.audioconvert.view.activity.MainActivity;
import syrivel.project.com.audioconvert.view.video.MyVideoView_Old;
import syrivel.project.com.audioconvert.view.video.VideoControllerView;
import syrivel.project.com.audioconvert.view.video.VideoTimelineView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConvertFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Compared by isMp4() against the exact extension text, so the match is case-sensitive and a
     * path ending in ".MP4" is not treated as MP4.
     */
    private static final String VIDEO_EXT = ".mp4";
    /**
     * The FORMAT_ values index the parallel extensions and formatLabels arrays. AAC is index 3 and
     * is passed as a literal, and M4A_INDEX has the same value as FORMAT_M4A.
     */
    private static final int FORMAT_MP3 = 0;
    private static final int FORMAT_WAV = 1;
    private static final int FORMAT_M4A = 2;
    private static final int M4A_INDEX = 2;

    /**
     * Public and static, so the value is shared by every instance. startConvertService() sets it
     * back to 0 each time a task is started.
     */
    public static int taskIndex = 0;
    public static int saveMode = 2;

    private View convertButton, infoButton, saveButton, formatSpinner, bitrateSpinner, footerView;
    private FrameLayout audioView;
    private TextView pathText;
    private ProgressDialog progressDialog;
    private MainActivity activity;
    private String savePath;
    private EditText titleEdit, artistEdit, albumEdit, nameEdit;
    private MyVideoView_Old videoView;
    private VideoTimelineView timelineView;
    private VideoControllerView controllerView;
    private EditText fileNameEdit;
    private AudioDatabase audioSaveManager;
    /**
     * Loaded once in findViews(), so confirmSaveFile() checks names against this list as it stood
     * when the views were bound.
     */
    private List<AudioSave> audioSaves;
    private RangeSeekBar rangeSeekBar;
    private ImageView previewImage;
    private TextView durationText;
    private ImageView bitrateImage;
    /**
     * Metadata written into the -metadata arguments and into Data. initViews() fills it from the
     * source entity, confirmInfo() overwrites it, and cancelInfoDialog() restores it.
     */
    public String title, artist, album;
    public String[] ffmpegArgs;
    /**
     * Built by startConvert() as folder + customName + extension, then handed to ConvertService
     * inside Data.
     */
    public String outputPath = null;
    /**
     * Length of the selected range in whole seconds, used as the -t value and passed along in
     * Data.
     */
    public int durationSeconds = 0;
    /**
     * When true, startConvert() takes the extension ".m4a" and the rate in bitrateValue instead of
     * selectedBitrate.
     */
    boolean useM4a = false;
    /**
     * Output file name without folder or extension. Null means a timestamped "AC_" name is
     * generated. It is reset to null after a task starts.
     */
    String customName = null;
    private int sourceType = 0;
    private Toolbar toolbar;
    private ImageView thumbnailImage, dividerImage;
    private ImageView playPauseButton, videoThumbImage, extraImage;
    private TextView formatText, bitrateText;
    private AudioEnity audioEntity = null;
    /**
     * A null selectedExtension or selectedBitrate means startConvert() falls back to ".mp3" and
     * "128k".
     */
    private String selectedExtension = null, selectedBitrate = null, extraString = null;
    private VideoEnity videoEntity = null;
    /**
     * Parallel to formatLabels. selectFormat() only ever receives indices 0 to 3 from the shown
     * menus.
     */
    private String[] extensions = {".mp3", ".wav", ".m4a", ".aac", ".ogv"};
    private String[] formatLabels = {"MP3", "WAV", "M4A", "AAC", "OGG"};
    /**
     * bitrateLabels and bitrateValues are parallel and are indexed 0 to 4 by selectBitrate(). For
     * example, index 2 shows "192kbps" and passes "192k".
     */
    private String[] bitrateLabels = {"128kbps", "160kbps", "192kbps", "256kbps", "320kbps"};
    private String[] bitrateValues = {"128k", "160k", "192k", "256k", "320k"};
    /**
     * The reduced M4A lists are parallel to each other and are indexed 0 to 2 by
     * selectM4aBitrate().
     */
    private String[] m4aBitrateValues = {"128k", "192k", "256k"};
    private String[] m4aBitrateLabels = {"128kbps", "192kbps", "256kbps"};
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    /**
     * Gives the default title "AC" followed by hour, minute and second. For example, 14:05:09
     * gives "AC14_05_09".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH_mm_ss", Locale.US);
    private int taskType = 0;
    /**
     * Audio preview player. togglePlayPause() creates it, and stopPreview(), the convert click and
     * onDetach() release it and set it back to null.
     */
    private MediaPlayer previewPlayer = null;
    /**
     * Used only by the playability probe in initViews(), which releases it right away.
     */
    private MediaPlayer sourcePlayer = null;
    /**
     * previewPlaying tracks whether the next play/pause tap pauses (true) or plays (false).
     * onStop() and stopPreview() clear it.
     */
    private boolean sourceUnplayable = false;
    private boolean previewPlaying = false;
    /**
     * Keeps savePath and its label in step with a folder chosen elsewhere, which reaches this
     * fragment as a "SavePath" broadcast carrying the "path" extra.
     */
    private BroadcastReceiver savePathReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "SavePath" is acted on. "update_data" is registered in initViews() but falls to
            // the default case.
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "SavePath":
                        String path = intent.getStringExtra("path");
                        savePath = path;
                        if (pathText != null) {
                            pathText.setText(path);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Bitrate for M4A output, set by selectM4aBitrate(). startConvert() defaults it to "128k" when
     * it is still null.
     */
    private String bitrateValue = null;
    /**
     * True means the audio stream is copied into ".aac" without re-encoding. In that mode the
     * bitrate menu is blocked and its label is greyed. initViews() sets it for MP4 sources, and
     * selectFormat() clears it.
     */
    private boolean copyAac = false;

    /**
     * Binds the timeline to the video file. Dragging pauses playback first so the controller shows
     * the paused state, then seeks the video to the dragged position cast to int.
     */
    private void setupTimeline() {
        timelineView.reset();
        timelineView.setVideoPath(videoEntity.getPath());
        timelineView.setOnProgressChangeListener((bar, position) -> {
            if (videoView.isPlaying()) {
                videoView.pause();
                controllerView.updatePausedState();
            }
            videoView.seekTo((int) position);
        });
    }

    /**
     * Loads the video and wires its listeners. The three media callbacks are left empty.
     */
    private void setupVideoView() {
        videoView.setVideoPath(videoEntity.getPath());
        videoView.setMediaListener(new MyVideoView_Old.MediaListener() {
            @Override
            public void onVideoStart() {
            }

            @Override
            public void onVideoPause() {
            }

            @Override
            public void onVideoProgress(long position) {
            }
        });
        // The start and pause run while setHandleListener is false, and it is set back to true
        // afterwards, so the prepared video ends up paused.
        videoView.setOnPreparedListener(mp -> {
            videoView.setHandleListener(false);
            videoView.start();
            videoView.pause();
            videoView.setHandleListener(true);
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("xxxxxxxxxx", "aaaaaaaaaa");
                // Returning false reports the error as unhandled, and MediaPlayer then calls its
                // OnCompletionListener.
                return false;
            }
        });
    }

    /**
     * Only the video is paused here. The audio preview is paused in onStop().
     */
    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null && controllerView != null) {
            videoView.pause();
            controllerView.updatePausedState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // sourceType 1 selects the audio layout in initViews(). Any other value selects the video
        // layout.
        sourceType = getArguments().getInt("audio", 0);
        return inflater.inflate(R.layout.fragment_convert, container, false);
    }

    /**
     * Binds every widget and the shared helpers. It runs inside initViews(), after the layout has
     * been inflated.
     */
    private void findViews() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(null);
        activity = (MainActivity) getActivity();
        // audioSaves takes a snapshot of the saved-audio records, which confirmSaveFile() uses to
        // detect duplicate names.
        audioSaveManager = AudioDatabase.getInstance(getContext());
        audioSaves = audioSaveManager.getAllAudio();
        rangeSeekBar = findView(R.id.range_seek_bar);
        playPauseButton = findView(R.id.iv_play_pause);
        thumbnailImage = findView(R.id.image_thumbnail);
        dividerImage = findView(R.id.img_divider);
        formatText = findView(R.id.tv_format);
        bitrateText = findView(R.id.tv_bitrate);
        videoThumbImage = findView(R.id.iv_thumb_video);
        bitrateImage = findView(R.id.img_bitrate);
        previewImage = findView(R.id.iv_preview);
        timelineView = findView(R.id.video_timeline);
        videoView = findView(R.id.video_view);
        // The same foreground_video view is set as the video's dependent view and also acts as its
        // controller, and it is linked back to the video view.
        videoView.setDependentView(findView(R.id.foreground_video));
        controllerView = findView(R.id.foreground_video);
        controllerView.setViewVideoView(videoView);
        convertButton = findView(R.id.convert);
        formatSpinner = findView(R.id.spin_format);
        bitrateSpinner = findView(R.id.spin_bitrate);
        infoButton = findView(R.id.btn_info);
        saveButton = findView(R.id.btn_save);
        footerView = findView(R.id.footer);
        audioView = findView(R.id.viewAudio);
        // This fragment is the single click listener. onClick() dispatches on the view id,
        // including the dialog buttons that are wired later.
        playPauseButton.setOnClickListener(this);
        convertButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        formatSpinner.setOnClickListener(this);
        bitrateSpinner.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SavePath");
        filter.addAction("update_data");
        // Registered on every initViews(). It is unregistered in onDetach(), where a failed
        // unregister is caught.
        getContext().registerReceiver(savePathReceiver, filter);
        // setupToolbar() must run before the branches below, because both of them set the toolbar
        // title.
        setupToolbar();
        findViews();
        if (sourceType == 1) {
            playPauseButton.setVisibility(View.VISIBLE);
            dividerImage.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
            timelineView.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            controllerView.setVisibility(View.GONE);
            audioView.setVisibility(View.VISIBLE);
            audioEntity = getArguments().getParcelable("audio_enity");
            if (audioEntity != null) {
                videoThumbImage.setVisibility(View.INVISIBLE);
                // Metadata comes from the entity with this mapping: title from getArtist(), artist
                // from getAlbum() and album from getFolder(). cancelInfoDialog() reuses the same
                // mapping.
                toolbar.setTitle(audioEntity.getArtist());
                artist = audioEntity.getAlbum();
                album = audioEntity.getFolder();
                title = audioEntity.getArtist();
                // The image from getDateAdded() is loaded twice into the same view. The second
                // request's listener shows the fallback previewImage on failure and the thumbnail
                // on success.
                Glide.with(getContext())
                        .load(audioEntity.getDateAdded())
                        .into(thumbnailImage);
                Glide.with(getContext())
                        .load(audioEntity.getDateAdded()).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        thumbnailImage.setVisibility(View.INVISIBLE);
                        previewImage.setVisibility(View.VISIBLE);
                        // Returning false from either callback leaves Glide to update the target
                        // as usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        previewImage.setVisibility(View.INVISIBLE);
                        thumbnailImage.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                        .into(thumbnailImage);
            } else {
                Toast.makeText(activity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                activity.onBackPressed();
                // Returning here skips the range and probe setup, which would need a non-null
                // entity.
                return;
            }
            // The entity's duration is used as milliseconds for the seek bar range.
            rangeSeekBar.setRangeValues(0, audioEntity.getDuration());
            // The selection starts as the whole track. Any later change stops a running preview,
            // so the next play starts from the new start point.
            rangeSeekBar.setSelectedMinValue(0);
            rangeSeekBar.setSelectedMaxValue(audioEntity.getDuration());
            rangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
                if (previewPlayer != null) {
                    stopPreview();
                }
            });
            // Probe whether the source can be played at all
            try {
                if (audioEntity.getDisplayName() != null) {
                    sourcePlayer = MediaPlayer.create(getContext(), Uri.parse
                            (audioEntity.getDisplayName()));
                } else {
                    Toast.makeText(activity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                    activity.onBackPressed();
                }
                // MediaPlayer.create() returns null when the source cannot be opened. That sets
                // sourceUnplayable, which makes the play button show an error instead of playing.
                if (sourcePlayer == null) {
                    sourceUnplayable = true;
                } else {
                    sourceUnplayable = false;
                    // The probe player is released at once because it only answers whether the
                    // source can be opened.
                    sourcePlayer.reset();
                    sourcePlayer.release();
                    sourcePlayer = null;
                }
            } catch (Exception e) {
                Toast.makeText(activity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                activity.onBackPressed();
            }
        } else {
            videoEntity = getArguments().getParcelable("video_enity");
            dividerImage.setVisibility(View.GONE);
            audioView.setVisibility(View.GONE);
            playPauseButton.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
            videoThumbImage.setVisibility(View.VISIBLE);
            timelineView.setVisibility(View.VISIBLE);
            controllerView.setVisibility(View.VISIBLE);
            // With no video entity only a toast is shown. The fragment stays open, and the video
            // views and timeline are left unconfigured.
            if (videoEntity == null) {
                Toast.makeText(activity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
            } else {
                setupVideoView();
                setupTimeline();
                toolbar.setTitle(videoEntity.getTitle());
                title = videoEntity.getTitle();
                artist = videoEntity.getArtist();
                album = videoEntity.getAlbum();
                // MP4 sources default to copying the AAC stream, so the format label reads "AAC
                // (Copy)" and the bitrate control is greyed out.
                if (isMp4(videoEntity.getPath())) {
                    copyAac = true;
                    formatText.setText("AAC (Copy)");
                    updateBitrateColor(true);
                }
            }
        }
    }

    private boolean isMp4(String path) {
        // getExtension() gives the text from the last dot onward, and this compares it exactly
        // with ".mp4".
        return getExtension(path).equals(VIDEO_EXT);
    }

    // Returns the extension part of the path, including the dot
    private String getExtension(String filePath) {
        // For example, "/a/b/song.mp4" has the prefix "/a/b/song", and replacing that prefix with
        // nothing leaves ".mp4". A path with no dot makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        return filePath.replace(filePath.substring(0, filePath.lastIndexOf(".")), "");
    }

    /**
     * Grey shows that the bitrate is not used in copy mode, and the accent colour shows that it
     * can be chosen.
     */
    private void updateBitrateColor(boolean disabled) {
        if (disabled) {
            bitrateText.setTextColor(Color.GRAY);
        } else {
            bitrateText.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    private void setupToolbar() {
        toolbar = findView(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        // The back arrow pops the fragment back stack instead of finishing the activity.
        toolbar.setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    public void onClick(View view) {
        // The ids include buttons inside the save and info dialogs, because showSaveDialog() and
        // showInfoDialog() set this fragment as their click listener.
        switch (view.getId()) {
            case R.id.btn_cancel:
                cancelInfoDialog();
                break;
            case R.id.btn_info:
                showInfoDialog();
                break;
            case R.id.btn_local_cancel:
                dialog.dismiss();
                // Clearing savePath makes the next save dialog or conversion fall back to the
                // stored preference or the default folder.
                savePath = null;
                break;
            case R.id.btn_local_ok:
                confirmSaveFile();
                break;
            case R.id.btn_ok:
                confirmInfo();
                break;
            case R.id.btn_save:
                showSaveDialog();
                break;
            case R.id.convert:
                // Only a preview that is playing is released. A paused preview player stays alive
                // while conversion starts.
                if (previewPlayer != null) {
                    if (previewPlayer.isPlaying()) {
                        previewPlayer.stop();
                        previewPlayer.reset();
                        previewPlayer.release();
                        previewPlayer = null;
                        playPauseButton.setImageResource(R.drawable.ic_play_video);
                    }
                }
                if (videoView != null && controllerView != null) {
                    videoView.pause();
                    controllerView.updatePausedState();
                }
                startConvert();
                break;
            case R.id.iv_play_pause:
                // Set by the probe in initViews(). It stays false for video sources.
                if (sourceUnplayable) {
                    Toast.makeText(activity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                } else {
                    togglePlayPause();
                }
                break;
            case R.id.spin_bitrate:
                // Choosing a bitrate is ignored while copyAac is set, since stream copy uses no
                // bitrate argument.
                if (!copyAac) {
                    showBitrateMenu(true, false);
                }
                break;
            case R.id.spin_format:
                showFormatMenu();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        // Only pauses the preview. The player is kept until onDetach() or stopPreview(), and the
        // next tap on play resumes it.
        previewPlaying = false;
        pausePreview();
        super.onStop();
    }

    /**
     * Plays, resumes or pauses the audio preview. On the first play it creates and prepares a
     * player from the entity's display name and seeks to the start of the selected range.
     */
    private void togglePlayPause() {
        if (!previewPlaying) {
            if (previewPlayer == null) {
                try {
                    playPauseButton.setImageResource(R.drawable.ic_pause_video);
                    previewPlayer = new MediaPlayer();
                    previewPlayer.setDataSource(audioEntity.getDisplayName());
                    previewPlayer.prepare();
                    previewPlayer.setOnPreparedListener(mp -> previewPlayer.start());
                    previewPlayer.seekTo((Integer) rangeSeekBar.getSelectedMinValue());
                } catch (IOException e) {
                    Toast.makeText(activity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                }
                if (previewPlayer != null) {
                    // If the player's position already equals the seek bar's absolute end, the new
                    // player is released straight away, leaving previewPlayer null.
                    if (previewPlayer.getCurrentPosition() == (Integer) rangeSeekBar.getAbsoluteMaxValue()) {
                        previewPlaying = false;
                        playPauseButton.setImageResource(R.drawable.ic_pause_video);
                        previewPlayer.stop();
                        previewPlayer.reset();
                        previewPlayer.release();
                        previewPlayer = null;
                    }
                }
                if (previewPlayer != null) {
                    // When playback completes, stopPreview() releases the player, so the next tap
                    // builds a new one from the current range start.
                    previewPlayer.setOnCompletionListener(mp -> stopPreview());
                }
                // This is set even when the IOException path leaves no usable player, so the next
                // tap takes the pause branch.
                previewPlaying = true;
            } else {
                previewPlaying = true;
                resumePreview();
            }
        } else {
            previewPlaying = false;
            playPauseButton.clearAnimation();
            pausePreview();
        }
    }

    /**
     * Releases the preview player and resets the button. previewPlayer must be non-null here, and
     * the range listener checks for that before calling.
     */
    private void stopPreview() {
        previewPlaying = false;
        playPauseButton.setImageResource(R.drawable.ic_play_video);
        previewPlayer.stop();
        previewPlayer.reset();
        previewPlayer.release();
        previewPlayer = null;
    }

    private void resumePreview() {
        playPauseButton.setImageResource(R.drawable.ic_pause_video);
        if (previewPlayer != null) {
            previewPlayer.start();
        }
    }

    /**
     * Does nothing when no preview exists. Otherwise it also makes sure the play button is visible
     * again.
     */
    private void pausePreview() {
        if (previewPlayer != null) {
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton.setImageResource(R.drawable.ic_play_video);
            previewPlayer.pause();
        }
    }

    /**
     * Discards dialog edits by reloading metadata from the source. When there is no audio entity,
     * videoEntity is read and must be non-null.
     */
    private void cancelInfoDialog() {
        if (this.audioEntity == null) {
            title = videoEntity.getTitle();
            album = videoEntity.getAlbum();
            artist = videoEntity.getArtist();
        } else {
            // Restores the same field mapping as initViews(), undoing any edits made in the info
            // dialog.
            title = audioEntity.getArtist();
            album = audioEntity.getFolder();
            artist = audioEntity.getAlbum();
        }
        dialog.dismiss();
    }

    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    private void confirmInfo() {
        // The empty checks use the untrimmed text, so a field of only spaces passes and is stored
        // as an empty string after trim().
        if (titleEdit.getText().toString().isEmpty()
                || artistEdit.getText().toString().isEmpty() || albumEdit.getText().toString().isEmpty()) {
            Toast.makeText(activity, getString(R.string.cannot_empty_name), Toast.LENGTH_SHORT).show();
        } else {
            title = titleEdit.getText().toString().trim();
            artist = artistEdit.getText().toString().trim();
            album = albumEdit.getText().toString().trim();
            dialog.dismiss();
        }
    }

    private void confirmSaveFile() {
        // Extension precedence is copy mode (".aac"), then the chosen format, then ".mp3". The
        // name is tested with this extension attached.
        String extension = copyAac ? extensions[3] : selectedExtension == null ? extensions[FORMAT_MP3] : selectedExtension;
        if (fileNameEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(activity, getString(R.string.path_not_empty), Toast.LENGTH_SHORT).show();
        } else {
            boolean isExisted = false;
            // Each saved record's file name, taken from getArtist(), is tested with contains(),
            // and the results are OR-ed together. For example, the name "AC_10" with ".mp3"
            // matches both "AC_10.mp3" and "xAC_10.mp3".
            for (AudioSave node : audioSaves) {
                isExisted = new File(node.getArtist()).getName()
                        .contains(fileNameEdit.getText().toString().trim() + extension) || isExisted;
            }
            if (isExisted) {
                Toast.makeText(getContext(), getString(R.string.name_file_exist), Toast.LENGTH_SHORT).show();
            } else {
                // Only the bare name is kept. startConvert() adds the folder and extension later.
                customName = fileNameEdit.getText().toString().trim();
                dialog.dismiss();
            }
        }
    }

    /**
     * The M4A extension selects the three-entry menu and sets useM4a. With show true the menu is
     * displayed. Otherwise the lowest rate is applied silently: index 0 of the M4A list when
     * isReset is true, else index 0 of the standard list.
     */
    private void showBitrateMenu(boolean show, boolean isReset) {
        PopupMenu popupMenu = new PopupMenu(getContext(), bitrateSpinner);
        if (selectedExtension != null) {
            if (selectedExtension.equals(extensions[M4A_INDEX])) {
                popupMenu.inflate(R.menu.menu_bitrate_m4a);
                useM4a = true;
            } else {
                popupMenu.inflate(R.menu.menu_bitrate);
                useM4a = false;
            }
        } else {
            popupMenu.inflate(R.menu.menu_bitrate);
            useM4a = false;
        }
        if (show) {
            popupMenu.show();
        } else if (isReset) {
            selectM4aBitrate(0, popupMenu);
        } else {
            selectBitrate(0, popupMenu);
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            // Item ids map to array indices. For example, in M4A mode item_192 picks M4A index 1
            // ("192k"), and otherwise it picks standard index 2. item_160 and item_320 always go
            // to the standard list, which clears useM4a.
            switch (item.getItemId()) {
                case R.id.item_128:
                    if (useM4a) {
                        selectM4aBitrate(0, popupMenu);
                    } else {
                        selectBitrate(0, popupMenu);
                    }
                    break;
                case R.id.item_160:
                    selectBitrate(1, popupMenu);
                    break;
                case R.id.item_192:
                    if (useM4a) {
                        selectM4aBitrate(1, popupMenu);
                    } else {
                        selectBitrate(2, popupMenu);
                    }
                    break;
                case R.id.item_256:
                    if (useM4a) {
                        selectM4aBitrate(2, popupMenu);
                    } else {
                        selectBitrate(3, popupMenu);
                    }
                    break;
                case R.id.item_320:
                    selectBitrate(4, popupMenu);
                    break;
                default:
                    break;
            }
            popupMenu.dismiss();
            return false;
        });
    }

    /**
     * Changes only bitrateValue and the label, and leaves useM4a as showBitrateMenu() set it.
     */
    private void selectM4aBitrate(int index, PopupMenu menu) {
        bitrateValue = m4aBitrateValues[index];
        bitrateText.setText(m4aBitrateLabels[index]);
        menu.dismiss();
    }

    /**
     * The video menu, which has the AAC copy option, is shown for any sourceType other than 1 or
     * 2, and for sourceType 2 when the source is MP4. sourceType 1, and sourceType 2 with a
     * non-MP4 source, get the plain format menu. For example, sourceType 2 with an ".avi" path
     * gets menu_format.
     */
    private void showFormatMenu() {
        if (sourceType != 1) {
            if (sourceType != 2 || isMp4(videoEntity.getPath())) {
                PopupMenu popupMenu = new PopupMenu(getContext(), formatSpinner);
                popupMenu.inflate(R.menu.menu_video_convert);
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.item_aac:
                            selectFormat(3, popupMenu);
                            showBitrateMenu(false, false);
                            updateBitrateColor(false);
                            break;
                        // Copy mode keeps selectedExtension unchanged. startConvert() chooses
                        // ".aac" from copyAac instead.
                        case R.id.item_aac_copy:
                            copyAac = true;
                            useM4a = false;
                            formatText.setText("AAC (Copy)");
                            updateBitrateColor(true);
                            break;
                        case R.id.item_m4a:
                            // M4A passes isReset true, so bitrateValue becomes "128k" without
                            // showing the bitrate menu.
                            selectFormat(FORMAT_M4A, popupMenu);
                            showBitrateMenu(false, true);
                            updateBitrateColor(false);
                            break;
                        case R.id.item_mp3:
                            selectFormat(FORMAT_MP3, popupMenu);
                            showBitrateMenu(false, false);
                            updateBitrateColor(false);
                            break;
                        case R.id.item_wav:
                            selectFormat(FORMAT_WAV, popupMenu);
                            showBitrateMenu(false, false);
                            updateBitrateColor(false);
                            break;
                        default:
                            break;
                    }
                    popupMenu.dismiss();
                    return false;
                });
                return;
            }
        }
        // The audio menu applies the same format and default-bitrate steps but leaves the bitrate
        // label colour unchanged.
        PopupMenu popupMenu = new PopupMenu(getContext(), formatSpinner);
        popupMenu.inflate(R.menu.menu_format);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.item_aac:
                    selectFormat(3, popupMenu);
                    showBitrateMenu(false, false);
                    break;
                case R.id.item_m4a:
                    selectFormat(FORMAT_M4A, popupMenu);
                    showBitrateMenu(false, true);
                    break;
                case R.id.item_mp3:
                    selectFormat(FORMAT_MP3, popupMenu);
                    showBitrateMenu(false, false);
                    break;
                case R.id.item_wav:
                    selectFormat(FORMAT_WAV, popupMenu);
                    showBitrateMenu(false, false);
                    break;
                default:
                    break;
            }
            popupMenu.dismiss();
            return false;
        });
    }

    @SuppressLint("SetTextI18n")
    private void showSaveDialog() {
        // The dialog is shown before its views are looked up, and its buttons are handled in
        // onClick() by id.
        View view = getLayoutInflater().inflate(R.layout.dialog_save_file, null);
        showDialog(view);
        view.findViewById(R.id.btn_local_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_local_cancel).setOnClickListener(this);
        fileNameEdit = view.findViewById(R.id.edt_name_file);
        // The folder comes first from a folder already chosen, then from the "local_save_file"
        // preference, then from the fixed default path.
        if (savePath == null) {
            savePath = Preferences.getInstance().get("local_save_file", String.class, null);
            if (savePath == null) {
                savePath = "/storage/emulated/0/AudioConvert/";
            }
        }
        // The generated name is stored in customName at once. Cancelling the dialog clears only
        // savePath, so the name is kept for the next conversion.
        if (customName == null) {
            customName = "AC_"
                    + new SimpleDateFormat("HH_mm_ss", Locale.US)
                    .format(new Date(System.currentTimeMillis()));
            fileNameEdit.setText(customName);
        } else {
            fileNameEdit.setText(customName);
        }
    }

    private boolean hasAudioSource() {
        return this.audioEntity != null;
    }

    /**
     * A path counts as unusable when FileUtils.isInvalidDirectory() says so for that File.
     */
    private boolean isInvalidPath(String path) {
        return FileUtils.isInvalidDirectory(new File(path));
    }

    /**
     * Builds the output path and argument array from the current selections, then starts the
     * service. It stops with a toast if the file already exists or the range is too short.
     */
    private void startConvert() {
        // Clears the shared cancel flag in MainActivity before a new task starts.
        MainActivity.convertCancelled = 0;
        String folder = Preferences.getInstance().get("local_save_file", String.class, null);
        // A usable savePath wins over the preference, and any unusable choice falls back to the
        // default folder. Because the name is appended directly, the folder must end with a
        // separator, as the default one does.
        if (savePath == null) {
            if (folder == null) {
                folder = "/storage/emulated/0/AudioConvert/";
            } else {
                if (isInvalidPath(folder)) {
                    folder = "/storage/emulated/0/AudioConvert/";
                }
            }
        } else {
            if (isInvalidPath(savePath)) {
                folder = "/storage/emulated/0/AudioConvert/";
            } else {
                folder = savePath;
            }
        }
        // In both source types outputPath is the folder followed by the name, generating an "AC_"
        // timestamp name if none is set. For example, "/storage/emulated/0/AudioConvert/" +
        // "AC_14_05_09".
        if (sourceType == 1) {
            if (customName == null) {
                customName = "AC_"
                        + new SimpleDateFormat("HH_mm_ss", Locale.US)
                        .format(new Date(System.currentTimeMillis()));
                outputPath = folder + customName;
            } else {
                outputPath = folder + customName;
            }
        } else {
            if (customName == null) {
                customName = "AC_"
                        + new SimpleDateFormat("HH_mm_ss", Locale.US)
                        .format(new Date(System.currentTimeMillis()));
                outputPath = folder + customName;
            } else {
                outputPath = folder + customName;
            }
        }
        // useM4a takes precedence over copyAac. Only the plain branch defaults selectedBitrate, so
        // in copy mode bitrate may stay null, which that argument array never uses.
        if (useM4a) {
            selectedExtension = extensions[M4A_INDEX];
            if (bitrateValue == null) {
                bitrateValue = "128k";
            }
        } else if (copyAac) {
            selectedExtension = extensions[3];
        } else {
            if (selectedExtension == null) {
                selectedExtension = extensions[FORMAT_MP3];
            }
            if (selectedBitrate == null) {
                selectedBitrate = "128k";
            }
        }
        outputPath = outputPath + selectedExtension;
        File outputFile = new File(outputPath);
        // An existing file is never overwritten. The user is told to choose another name.
        if (outputFile.exists()) {
            Toast.makeText(getContext(), getString(R.string.same_name_file), Toast.LENGTH_SHORT)
                    .show();
        } else {
            String bitrate = useM4a ? bitrateValue : selectedBitrate;
            if (sourceType == 1) {
                if (title == null) {
                    title = "AC" + timeFormat.format(new Date(System.currentTimeMillis()));
                }
                // The seek bar values are milliseconds and are truncated to whole seconds. For
                // example, min 1500 and max 9800 give startSec 1 and 9 - 1 = 8 seconds.
                int startMs = Integer.parseInt("" + rangeSeekBar.getSelectedMinValue());
                int endMs = Integer.parseInt("" + rangeSeekBar.getSelectedMaxValue());
                int startSec = startMs / 1000;
                durationSeconds = (endMs / 1000) - startSec;
                // A range of 1 second or less after truncation is rejected.
                if (durationSeconds > 1) {
                    // A display name containing ".m4a" gets no bitrate or stream-mapping options.
                    // Only the cut and the metadata are applied.
                    if (audioEntity.getDisplayName().contains(extensions[M4A_INDEX])) {
                        ffmpegArgs = new String[]{
                                "-i", audioEntity.getDisplayName(),
                                "-ss", "" + startSec, "-t", String.valueOf(durationSeconds),
                                "-preset", "ultrafast",
                                "-metadata", "title=" + this.title,
                                "-metadata", "artist=" + this.artist,
                                "-metadata", "album=" + this.album,
                                outputPath
                        };
                    } else if (outputPath.contains(extensions[M4A_INDEX]) || audioEntity.getDisplayName().contains(".flac")) {
                        // The container follows the extension outputPath ends in, e.g. ".m4a".
                        ffmpegArgs = new String[]{
                                "-i", audioEntity.getDisplayName(),
                                "-ss", "" + startSec, "-t", String.valueOf(durationSeconds),
                                "-map", "0:a",
                                "-ar", "44100",
                                "-b:a", bitrate,
                                "-preset", "ultrafast",
                                "-metadata", "title=" + title,
                                "-metadata", "artist=" + artist,
                                "-metadata", "album=" + album,
                                outputPath
                        };
                    } else {
                        // For other audio sources, such as ".mp3" to ".wav", only the cut, the
                        // bitrate and the metadata are set.
                        ffmpegArgs = new String[]{
                                "-i", audioEntity.getDisplayName(),
                                "-ss", "" + startSec, "-t", String.valueOf(durationSeconds),
                                "-b:a", bitrate,
                                "-preset", "ultrafast",
                                "-metadata", "title=" + title,
                                "-metadata", "artist=" + artist,
                                "-metadata", "album=" + album,
                                outputPath
                        };
                    }
                    startConvertService(ffmpegArgs);
                } else {
                    Toast.makeText(getContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                if (title == null) {
                    title = "AC" + timeFormat.format(new Date(System.currentTimeMillis()));
                }
                // Timeline progress times video length, converted to seconds
                int startSec = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000.0F);
                int endSec = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000.0F);
                // Both ends are already whole seconds. For example, left 0.25 and right 0.75 on a
                // 120000 ms video give 30 and 90, so the duration is 60.
                durationSeconds = endSec - startSec;
                // Only a zero-length range is rejected here. Unlike the audio branch, a one-second
                // range is accepted.
                if (durationSeconds == 0) {
                    Toast.makeText(getContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    if (copyAac) {
                        // Stream copy re-encodes nothing, so no bitrate or sample-rate options are
                        // given.
                        ffmpegArgs = new String[]{
                                "-i", videoEntity.getPath(),
                                "-ss", "" + startSec, "-t", String.valueOf(durationSeconds),
                                "-acodec", "copy",
                                "-metadata", "title=" + title,
                                "-metadata", "artist=" + artist,
                                "-metadata", "album=" + album,
                                outputPath
                        };
                    } else if ((videoEntity.getPath().contains(".mp4") && outputPath.contains(".aac"))
                            || (videoEntity.getPath().contains(".flv") && outputPath.contains(".aac"))) {
                        ffmpegArgs = new String[]{
                                "-i", videoEntity.getPath(),
                                "-ss", "" + startSec, "-t", String.valueOf(durationSeconds),
                                "-b:a", bitrate,
                                "-preset", "ultrafast",
                                "-metadata", "title=" + title,
                                "-metadata", "artist=" + artist,
                                "-metadata", "album=" + album,
                                outputPath
                        };
                    } else if ((videoEntity.getPath().contains(".avi") && outputPath.contains(extensions[M4A_INDEX]))
                            || (outputPath.contains(extensions[M4A_INDEX]) && videoEntity.getPath().contains(".flv"))) {
                        // AVI or FLV sources going to ".m4a" are resampled to 44100 Hz, with only
                        // the audio stream mapped.
                        ffmpegArgs = new String[]{
                                "-i", videoEntity.getPath(),
                                "-ss", "" + startSec, "-t", String.valueOf(durationSeconds),
                                "-ar", "44100",
                                "-b:a", bitrate,
                                "-preset", "ultrafast",
                                "-metadata", "title=" + title,
                                "-metadata", "artist=" + artist,
                                "-metadata", "album=" + album,
                                "-map", "0:a",
                                outputPath
                        };
                    } else if (videoEntity.getPath().contains(".flv")
                            || outputPath.contains(extensions[M4A_INDEX])
                            || videoEntity.getPath().contains(".avi")) {
                        ffmpegArgs = new String[]{
                                "-i", videoEntity.getPath(),
                                "-ss", "" + startSec, "-t", String.valueOf(durationSeconds),
                                "-map", "0:a",
                                "-ar", "44100",
                                "-b:a", bitrate,
                                "-preset", "ultrafast",
                                "-metadata", "title=" + title,
                                "-metadata", "artist=" + artist,
                                "-metadata", "album=" + album,
                                outputPath
                        };
                    } else {
                        // Every other combination, for example an MKV source to ".mp3", passes
                        // video rate options along with the audio bitrate and sample rate.
                        ffmpegArgs = new String[]{
                                "-i", videoEntity.getPath(),
                                "-ss", "" + startSec, "-t", String.valueOf(durationSeconds),
                                "-c:v", "libx264-params",
                                "-b:v", "2600k",
                                "-minrate", "1M",
                                "-maxrate", "1M",
                                "-bufsize", "2600k",
                                "-ar", "44100",
                                "-b:a", bitrate,
                                "-preset", "ultrafast",
                                "-metadata", "title=" + title,
                                "-metadata", "artist=" + artist,
                                "-metadata", "album=" + album,
                                outputPath
                        };
                    }
                    startConvertService(ffmpegArgs);
                }
            }
        }
    }

    /**
     * An empty array only shows a toast. Otherwise the service gets the source entity under
     * "enity" and a Data holding the arguments, metadata, output path, task type and duration.
     */
    private void startConvertService(String[] args) {
        if (args.length == 0) {
            Toast.makeText(getContext(), getString(R.string.task_is_running),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (audioEntity != null) {
            // The task type is 1 when an audio entity is present and 2 for video.
            taskType = 1;
            getContext().startService(new Intent(getContext(), ConvertService.class)
                    .putExtra("enity", audioEntity)
                    .putExtra("DATA", new Data(args, title, outputPath, taskType,
                            durationSeconds, artist, album)));
        } else {
            taskType = 2;
            getContext().startService(new Intent(getContext(), ConvertService.class)
                    .putExtra("enity", videoEntity)
                    .putExtra("DATA", new Data(args, title, outputPath, taskType,
                            durationSeconds, artist, album)));
        }
        // Clearing these makes the next conversion generate a new name and read the folder
        // preference again.
        customName = null;
        savePath = null;
        taskIndex = 0;
        // Broadcasts "dialog_decode" after the service has been started.
        getContext().sendBroadcast(new Intent("dialog_decode"));
    }

    /**
     * A new builder and dialog are made on each call, and the dialog field is replaced. Dismiss
     * calls in onClick() therefore act on the most recent dialog.
     */
    private void showDialog(View view) {
        dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(view);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showInfoDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_info, null);
        showDialog(view);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        titleEdit = view.findViewById(R.id.edt_title);
        artistEdit = view.findViewById(R.id.edt_artist);
        albumEdit = view.findViewById(R.id.edt_album);
        // The edit fields show the current metadata, so edits confirmed earlier reappear.
        // Cancelling restores the source values.
        dialog.setTitle(getString(R.string.info));
        // Both branches fill the same fields. The values come from whichever entity initViews()
        // loaded.
        if (hasAudioSource()) {
            titleEdit.setText(title);
            artistEdit.setText(artist);
            albumEdit.setText(album);
        } else {
            titleEdit.setText(title);
            artistEdit.setText(artist);
            albumEdit.setText(album);
        }
    }

    /**
     * Sets the extension and label for the given index and clears copy mode. useM4a is set only
     * for the M4A index. For example, index 3 gives ".aac" labelled "AAC".
     */
    private void selectFormat(int index, PopupMenu menu) {
        if (index == M4A_INDEX) {
            useM4a = true;
        } else {
            useM4a = false;
        }
        selectedExtension = extensions[index];
        copyAac = false;
        formatText.setText(formatLabels[index]);
        menu.dismiss();
    }

    private void selectBitrate(int index, PopupMenu menu) {
        // Clearing useM4a means choosing a standard rate makes startConvert() use selectedBitrate,
        // even if ".m4a" was the chosen extension.
        useM4a = false;
        selectedBitrate = bitrateValues[index];
        bitrateText.setText(bitrateLabels[index]);
        menu.dismiss();
    }

    /**
     * Undoes the registration from initViews(). A failed unregister is only logged, and a preview
     * player that is still alive is released.
     */
    @Override
    public void onDetach() {
        try {
            getContext().unregisterReceiver(savePathReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;
        }
        super.onDetach();
    }
}
