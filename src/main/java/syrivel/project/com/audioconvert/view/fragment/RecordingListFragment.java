/*
 * Lists saved audio entries from AudioDatabase in reverse of the order the database returns them,
 * and lets the user search, play, share, open, rename, delete and inspect them. audioList is the
 * adapter's backing list and is always refilled in place with clear and addAll, while reversedList
 * is a scratch list used for the reversal. Adapter callbacks record selectedPosition (and
 * selectedItem for the more button) before the bottom sheet opens, and every option then acts on
 * that entry. Rename and delete change the file itself (through a DocumentFile tree when
 * getAlbum() is non-empty, otherwise through java.io.File), the MediaStore row and the database
 * record, then reload the list.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.utils.AudioDatabase;
import syrivel.project.com.audioconvert.utils.DebugLog;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.view.adapter.SavedAudioAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One onClick handles the buttons of the bottom sheet, the rename dialog and the details dialog,
 * telling them apart by view id.
 */
public class RecordingListFragment extends BaseFragment implements View.OnClickListener, SavedAudioAdapter.OnSavedItemListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, parent, false);
    }

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SavedAudioAdapter adapter;
    private AudioDatabase database;
    /**
     * The same list object is handed to the adapter, so it must be changed in place and never
     * reassigned, or the adapter would keep showing the old list.
     */
    private List<AudioSave> audioList;
    private Toolbar toolbar;
    private SearchView searchView;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Index into audioList as currently filtered, not into the full database list.
     */
    private int selectedPosition;
    /**
     * Bound by showRenameDialog and read by renameAudio and renameFileAndRecord, so the rename
     * dialog must have been shown before either runs.
     */
    private EditText renameEditText;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Holds whichever dialog showDialog opened last, rename or details; btnNo, btnYes and
     * btn_yes_detail all dismiss this one field.
     */
    private AlertDialog dialog;
    private List<AudioSave> reversedList;
    /**
     * Set only in onMoreClick; showDetails reads it, which is safe because details can only be
     * reached from the bottom sheet that call opens.
     */
    private AudioSave selectedItem;

    @Override
    public void initViews() {
        database = AudioDatabase.getInstance(getContext());
        audioList = new ArrayList<>();
        reversedList = new ArrayList<>();
        // Loading always goes into reversedList first and is flipped before it is copied into
        // audioList.
        reversedList.addAll(database.getAllAudio());
        // The database order is flipped before display, so the last entry returned by getAllAudio
        // is shown at the top.
        Collections.reverse(reversedList);
        audioList.addAll(reversedList);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView = findView(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SavedAudioAdapter(getContext(), audioList, this);
        DividerItemDecoration dividerItemDecoration
                = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);
        setupToolbar();
        setupSearch();
    }

    private void setupToolbar() {
        toolbar = findView(R.id.toolbar);
        toolbar.setTitle(getString(R.string.library));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
        toolbar.inflateMenu(R.menu.menu_library);
    }

    private void setupSearch() {
        toolbar.getMenu().findItem(R.id.itemDeleteAll)
                .setOnMenuItemClickListener(item -> {
                    // The delete-all dialog is only offered when the visible list has entries;
                    // with an active search it covers only the matching ones.
                    if (audioList.size() != 0) {
                        showDeleteAllDialog();
                    }
                    return true;
                });
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.itemSearch);
        searchView = (SearchView) menuItem.getActionView();
        // Without a maximum width the expanded search field would be capped narrower than the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting and each text change both re-filter, so the list follows the query as
                // it is typed.
                filterAudio(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filterAudio(s);
                return true;
            }
        });
    }

    /**
     * Each call reloads from the database instead of narrowing the current list, so widening a
     * query brings entries back: typing "ab" then deleting to "a" filters the full list again for
     * "a".
     */
    private void filterAudio(String s) {
        audioList.clear();
        reversedList.clear();
        reversedList.addAll(database.getAllAudio());
        Collections.reverse(reversedList);
        audioList.addAll(MediaUtils.filter(reversedList, s));
        adapter.notifyDataSetChanged();
    }

    private void showOptionsDialog(int position) {
        View view = getLayoutInflater().inflate(R.layout.dialog_option_bottom, null);
        TextView btnTitle = view.findViewById(R.id.btn_title);
        // The position must index the current audioList, which is why callers set selectedPosition
        // first.
        btnTitle.setText(audioList.get(position).getTitle());
        view.findViewById(R.id.btn_share).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_detail).setOnClickListener(this);
        view.findViewById(R.id.btn_rename).setOnClickListener(this);
        view.findViewById(R.id.btn_open_file).setOnClickListener(this);
        view.findViewById(R.id.btn_edit_file).setOnClickListener(this);
        // A new sheet is built on each open; the field keeps the latest one so the click handlers
        // can dismiss it.
        bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();
    }

    @Override
    public void onItemClick(int position) {
        this.selectedPosition = position;
        // The dialog fragment gets its own transaction from the activity's fragment manager;
        // getContext() must be a FragmentActivity.
        new PlaybackDialogFragment().withAudio(audioList.get(selectedPosition))
                .show(((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction(), "dialog_playback");

    }

    @Override
    public void onItemLongClick(int position) {
    }

    @Override
    public void onMoreClick(int position) {
        this.selectedPosition = position;
        // The more button records both the index and the entry, while a plain item tap records
        // only the index.
        selectedItem = audioList.get(selectedPosition);
        showOptionsDialog(selectedPosition);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNo:
                dialog.dismiss();
                break;
            case R.id.btnYes:
                // The rename acts on the entry at selectedPosition, which was set when the bottom
                // sheet opened.
                renameAudio(audioList.get(selectedPosition));
                // Tells any receiver of "update_data" that the saved list changed, then clears the
                // search so the list is no longer narrowed.
                getContext().sendBroadcast(new Intent("update_data"));
                if (searchView != null) {
                    searchView.setQuery("", true);
                    searchView.clearFocus();
                }
                // Both the bottom sheet and the rename dialog stay open until the rename attempt
                // has finished.
                bottomSheetDialog.dismiss();
                dialog.dismiss();
                break;
            case R.id.btn_share:
                bottomSheetDialog.dismiss();
                shareAudio();
                break;
            case R.id.btn_delete:
                // The bottom sheet is left open here; the delete confirmation's OK handler
                // dismisses it.
                showDeleteDialog();
                break;
            case R.id.btn_rename:
                showRenameDialog();
                bottomSheetDialog.dismiss();
                break;
            case R.id.btn_open_file:
                openFile();
                bottomSheetDialog.dismiss();
                break;
            case R.id.btn_detail:
                showDetails();
                bottomSheetDialog.dismiss();
                break;
            case R.id.btn_edit_file:
                // openInMarket dismisses the bottom sheet itself after launching.
                openInMarket();
                break;
            case R.id.btn_yes_detail:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    private void openInMarket() {
        // First tries a store app through the market: scheme; if no activity handles it, falls
        // back to the store's web page.
        Uri uri = Uri.parse("market://details?id=com.editor.mp3.cutter.ringtone.video.maker.trimmer");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.editor.mp3.cutter.ringtone.video.maker.trimmer")));
        }
        bottomSheetDialog.dismiss();
    }

    private AudioSave getSelectedAudio() {
        return audioList.get(selectedPosition);
    }

    private void openFile() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getContext(), "com.tool.mp3converter.video.mp3.converter.mediaconverter.provider", new File(getSelectedAudio().getArtist()));
        } else {
            uri = Uri.fromFile(new File(getSelectedAudio().getArtist()));
        }
        intent.setDataAndType(uri, "audio/*");
        // Grants the receiving app read access to the content URI for this launch only.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void shareAudio() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getContext(), "com.tool.mp3converter.video.mp3.converter.mediaconverter.provider", new File(getSelectedAudio().getArtist()));
        } else {
            uri = Uri.fromFile(new File(getSelectedAudio().getArtist()));
        }
        // Shares the same URI built above through ACTION_SEND with an audio MIME type, letting the
        // user pick the target from a chooser.
        Intent intentShareFile = new Intent();
        intentShareFile.setAction(Intent.ACTION_SEND);
        intentShareFile.setType("audio/*");
        intentShareFile.putExtra(Intent.EXTRA_STREAM,
                uri);
        startActivity(Intent.createChooser(intentShareFile, "Share audio to.."));
    }

    @SuppressLint("SetTextI18n")
    private void showDetails() {
        View view = getLayoutInflater().inflate(R.layout.dialog_detail, null);
        showDialog(view);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvFilePath = view.findViewById(R.id.tvFilePath);
        TextView tvDuration = view.findViewById(R.id.tvDuaration);
        TextView tvSize = view.findViewById(R.id.tvSize);
        TextView tvDateTime = view.findViewById(R.id.tvDateTime);
        view.findViewById(R.id.btn_yes_detail).setOnClickListener(this);
        // Labels are filled from the entry as the code reads it: the path line from getArtist(),
        // the size line from getPath(), and the date line from getSize().
        tvTitle.setText(getResources().getString(R.string.title_audio) + ": " + selectedItem.getTitle());
        tvFilePath.setText(getResources().getString(R.string.path) + ": " + selectedItem.getArtist());
        tvDuration.setText(getResources().getString(R.string.duration) + ": " + MediaUtils.formatDuration(selectedItem.getDuration()));
        tvSize.setText(getResources().getString(R.string.size) + ": " + selectedItem.getPath());
        tvDateTime.setText(getResources().getString(R.string.date_time)
                + ": " + new SimpleDateFormat("HH:mm, dd/MM/yyyy").format(selectedItem.getSize()));
    }

    /**
     * Reloads the full list in display order and drops any search filter, unlike filterAudio.
     */
    private void refreshList() {
        reversedList.clear();
        reversedList.addAll(database.getAllAudio());
        Collections.reverse(reversedList);
        audioList.clear();
        audioList.addAll(reversedList);
        adapter.notifyDataSetChanged();
    }

    /**
     * The new DATA value strips the file name from the old path and appends name plus extension,
     * e.g. "/Music/a.mp3" with "b" and ".mp3" becomes "/Music/b.mp3". The update matches rows by
     * the old path.
     */
    private void renameMediaStore(String name, String extension, AudioSave item) {
        ContentResolver audioResolver = getContext().getContentResolver();
        Cursor cursor = audioResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{item.getArtist()},
                null);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, name);
        values.put(MediaStore.Audio.Media.DATA,
                item.getArtist().replace(new File(item.getArtist()).getName(), "") +
                        name + extension);
        try {
            // update() returns the number of MediaStore rows changed, which is what gets logged
            // here.
            DebugLog.log("LOADDDDDDDDDDĐ rename file " +
                    audioResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                            MediaStore.Audio.Media.DATA + " = ?",
                            new String[]{item.getArtist()}) + " " + name);
        } catch (Exception e) {
            // A failed MediaStore update only shows a toast; the caller still goes on to update
            // the database.
            DebugLog.log("LOADDDDDDDDDDĐ erro " + e.getMessage());
            Toast.makeText(getContext(),
                    getString(R.string.fail_rename), Toast.LENGTH_SHORT).show();
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void renameAudio(AudioSave item) {
        // An empty or whitespace-only name is rejected before anything is touched.
        if (renameEditText.getText().toString().trim().equals("")) {
            Toast.makeText(getContext(),
                    getResources().getString(R.string.input_name_record_again),
                    Toast.LENGTH_SHORT)
                    .show();
        } else {
            // The extension comes from the first match checked in the order .mp3, .m4a, .wav,
            // .aac, using contains, so a name like "x.mp3.wav" yields ".mp3".
            String extension = null;
            File file = new File(item.getArtist());
            if (file.getName().contains(".mp3")) {
                extension = ".mp3";
            } else if (file.getName().contains(".m4a")) {
                extension = ".m4a";
            } else if (file.getName().contains(".wav")) {
                extension = ".wav";
            } else if (file.getName().contains(".aac")) {
                extension = ".aac";
            }
            // This local list shadows the field and holds every database entry, so the
            // duplicate-name check also covers entries hidden by a search.
            List<AudioSave> audioList = new ArrayList<>();
            audioList.addAll(database.getAllAudio());
            boolean checkExistsName = false;
            for (AudioSave audio : audioList) {
                // Compares whole file names, e.g. new name "song" with ".mp3" clashes with an
                // existing "song.mp3" in any folder.
                if (new File(audio.getArtist()).getName().equals(renameEditText.getText().toString().trim() + extension)) {
                    checkExistsName = true;
                }
            }
            // A non-empty getAlbum() is parsed as a document tree URI, and the file is then looked
            // up by name inside that tree.
            if (!item.getAlbum().equals("")) {
                Uri treeUri = Uri.parse(item.getAlbum());
                DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), treeUri).findFile(new File(item.getArtist()).getName());
                // The target path removes the title from the old path and appends the new name,
                // e.g. "/Music/song.mp3" with title "song.mp3" and new name "tune" gives
                // "/Music/tune.mp3".
                File to = new File(item.getArtist().replace(item.getTitle(), "") + renameEditText.getText().toString().trim() + extension);

                // If the file is not found in the tree, the code falls back to a plain
                // java.io.File rename.
                if (documentFile != null) {
                    if (!checkExistsName) {
                        // A refused rename leaves the file, its records and the list as they were.
                        if (!documentFile.renameTo(renameEditText.getText().toString().trim() + extension)) {
                            Toast.makeText(getContext(), getString(R.string.fail_rename), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // MediaStore and the database are updated only after the document rename
                        // has succeeded.
                        renameMediaStore(renameEditText.getText().toString().trim(), extension, item);

                        database.updateName(renameEditText.getText().toString().trim() + extension,
                                item.getId());
                        // The stored path is the computed target path, which is what later lookups
                        // by path rely on.
                        database.updatePath(to.getPath(), item.getId());
                        refreshList();
                        Toast.makeText(getContext(),
                                getString(R.string.rename_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(),
                                getString(R.string.same_name_file),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    File from = new File(item.getArtist());
                    File to1 = new File(item.getArtist().replace(item.getTitle(), "")
                            + renameEditText.getText().toString().trim() + extension);
                    if (!checkExistsName) {
                        if (!renameFileAndRecord(from, to1, extension, item)) {
                            Toast.makeText(getContext(), getString(R.string.fail_rename), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        refreshList();
                        Toast.makeText(getContext(),
                                getString(R.string.rename_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(),
                                getString(R.string.same_name_file),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                File from = new File(item.getArtist());
                File to1 = new File(item.getArtist().replace(item.getTitle(), "")
                        + renameEditText.getText().toString().trim() + extension);
                if (!checkExistsName) {
                    if (!renameFileAndRecord(from, to1, extension, item)) {
                        Toast.makeText(getContext(), getString(R.string.fail_rename), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    refreshList();
                    Toast.makeText(getContext(), getString(R.string.rename_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(),
                            getString(R.string.same_name_file),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The database ids come from audioList.get(selectedPosition), which is the same entry as item
     * when called from the rename button. A file that cannot be renamed keeps its records, and
     * false is returned.
     */
    private boolean renameFileAndRecord(File from, File to, String extension, AudioSave item) {
        // Renames the file first; the MediaStore row, the database record and the scanner are
        // touched only on success.
        if (!renameFile(from, to)) {
            return false;
        }
        renameMediaStore(renameEditText.getText().toString().trim(), extension, item);
        database.updateName(renameEditText.getText().toString().trim() + extension,
                audioList.get(selectedPosition).getId());
        database.updatePath(to.getPath(), audioList.get(selectedPosition).getId());
        // Asks the media scanner to index the file at its new path.
        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + to.getPath())));
        return true;
    }

    private boolean renameFile(File from, File to) {
        // Short-circuits: the rename is tried only when the parent folder and the source file both
        // exist; otherwise false is returned.
        return from.getParentFile().exists() && from.exists() && from.renameTo(to);
    }

    private void showDialog(View view) {
        // Each call replaces the dialog field, so only the newest dialog can be dismissed through
        // it.
        dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
        dialogBuilder.setView(view);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showRenameDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_rename, null);
        showDialog(view);
        // Rebound on each rename dialog, so renameAudio always reads the field of the dialog
        // currently showing.
        renameEditText = view.findViewById(R.id.edtRename);
        view.findViewById(R.id.btnYes).setOnClickListener(this);
        view.findViewById(R.id.btnNo).setOnClickListener(this);
    }

    private void showDeleteDialog() {
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
        deleteDialog.setTitle(getResources().getString(R.string.sure_delete_audio));
        deleteDialog.setPositiveButton(android.R.string.ok,
                (dialog, which) -> {
                    // The entry is read when OK is pressed, using the position recorded when the
                    // bottom sheet opened.
                    AudioSave item = audioList.get(selectedPosition);
                    String treeUriAlbum = item.getAlbum();
                    if (!treeUriAlbum.equals("")) {
                        Uri treeUri = Uri.parse(treeUriAlbum);
                        DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), treeUri).findFile(new File(item.getArtist()).getName());
                        if (documentFile != null) {
                            // In each branch the database record goes first, then the MediaStore
                            // row, then the file itself.
                            database.deleteAudio(item.getId());
                            MediaUtils.removeFromMediaStore(getContext(), item.getArtist());
                            documentFile.delete();
                            Toast.makeText(getContext(),
                                    getString(R.string.delete_success),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // When the document is not found in the tree, the plain file at
                            // getArtist() is deleted instead; this branch shows no toast.
                            database.deleteAudio(item.getId());
                            MediaUtils.removeFromMediaStore(getContext(), item.getArtist());
                            new File(item.getArtist()).delete();
                        }
                    } else {
                        database.deleteAudio(item.getId());
                        MediaUtils.removeFromMediaStore(getContext(), item.getArtist());
                        Toast.makeText(getContext(),
                                getString(R.string.delete_success),
                                Toast.LENGTH_SHORT).show();
                        new File(item.getArtist()).delete();
                    }
                    // Reloading first means any listener of the broadcast and the cleared search
                    // both see the list without the deleted entry.
                    refreshList();
                    getContext().sendBroadcast(new Intent("update_data"));
                    if (searchView != null) {
                        searchView.setQuery("", true);
                        searchView.clearFocus();
                    }
                    bottomSheetDialog.dismiss();
                    dialog.dismiss();
                });
        deleteDialog.setNegativeButton(android.R.string.no,
                (dialog, which) -> dialog.dismiss());
        deleteDialog.create().show();
    }

    private void showDeleteAllDialog() {
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
        deleteDialog.setTitle(getResources().getString(R.string.sure_delete_all));
        deleteDialog.setPositiveButton(getResources().getString(R.string.yes),
                (dialog, which) -> {
                    // Iterates the displayed audioList, so with a search active only matching
                    // entries are deleted; each database record is removed whatever the file
                    // deletion returned.
                    for (AudioSave item : audioList) {
                        if (!item.getAlbum().equals("")) {
                            Uri treeUri = Uri.parse(item.getAlbum());
                            DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), treeUri).findFile(new File(item.getArtist()).getName());
                            if (documentFile != null) {
                                MediaUtils.removeFromMediaStore(getContext(), item.getArtist());
                                documentFile.delete();
                            } else {
                                MediaUtils.removeFromMediaStore(getContext(), item.getArtist());
                                new File(item.getArtist()).delete();
                            }
                        } else {
                            MediaUtils.removeFromMediaStore(getContext(), item.getArtist());
                            new File(item.getArtist()).delete();
                        }
                        database.deleteAudio(item.getId());
                    }
                    Toast.makeText(getContext(),
                            getString(R.string.delete_all_success),
                            Toast.LENGTH_SHORT).show();
                    getContext().sendBroadcast(new Intent("update_data"));
                    refreshList();
                    dialog.dismiss();
                });
        deleteDialog.setNegativeButton(android.R.string.no,
                (dialog, which) -> dialog.dismiss());
        deleteDialog.create().show();
    }

    @Override
    public void onDetach() {
        // Hides the soft keyboard, which the search field may still have open, before the fragment
        // leaves its activity.
        MediaUtils.hideKeyboard(getActivity());
        super.onDetach();
    }
}
