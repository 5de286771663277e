// Stand-in for the dirchooser library's DirectoryChooserFragment (served 3.2 needs unserved com.gu:option):
// a dialog that lists the current folder's sub-folders and reports the chosen folder to the activity.
package net.rdrei.android.dirchooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryChooserFragment extends DialogFragment {
    /** Implemented by the hosting activity to hear the result. */
    public interface OnFragmentInteractionListener {
        void onSelectDirectory(@NonNull String path);

        void onCancelChooser();
    }

    private File currentFolder = Environment.getExternalStorageDirectory();
    private ArrayAdapter<String> adapter;

    /** The config's options are not used: this chooser does not create folders. */
    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config) {
        return new DirectoryChooserFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, subFolderNames());
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                openFolder(new File(currentFolder, adapter.getItem(position))));
        // The Up button's listener is replaced in onStart so that it does not close the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(currentFolder.getAbsolutePath())
                .setView(listView)
                .setPositiveButton("Select", (dialog, which) -> listener().onSelectDirectory(currentFolder.getAbsolutePath()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener().onCancelChooser())
                .setNeutralButton("Up", null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            File parent = currentFolder.getParentFile();
            if (parent != null) {
                openFolder(parent);
            }
        });
    }

    private void openFolder(File folder) {
        currentFolder = folder;
        adapter.clear();
        adapter.addAll(subFolderNames());
        getDialog().setTitle(folder.getAbsolutePath());
    }

    /** Names of the current folder's sub-folders, sorted; empty when it cannot be read. */
    private List<String> subFolderNames() {
        List<String> names = new ArrayList<>();
        File[] files = currentFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    private OnFragmentInteractionListener listener() {
        return (OnFragmentInteractionListener) getActivity();
    }
}
