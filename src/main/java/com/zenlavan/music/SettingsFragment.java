/*
 * Shows the stored download directory and lets the user pick a new one through a directory-chooser
 * dialog or empty the current folder. DownloadHelper holds the setting: this fragment reads it to
 * fill the screen and writes it when a directory is chosen. A choice can arrive through the
 * chooser's listener callback or through onActivityResult, and both paths go through
 * handleDirectoryChoice, which saves the path and refreshes the path text and the space label.
 * onCreateView must run first, since it creates both rootView and mDialog, which the later
 * callbacks use.
 */
package com.zenlavan.music;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.android.uamp.utils.LogHelper;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class SettingsFragment extends Fragment implements DirectoryChooserFragment.OnFragmentInteractionListener {

    private static final String TAG = LogHelper.makeLogTag(SettingsFragment.class);

    /**
     * Request code that onActivityResult matches, together with the chooser's selected-directory
     * result code, before it accepts a path.
     */
    public static final int REQUEST_DIRECTORY = 1234;

    /**
     * Built anew on each onCreateView; the select and cancel callbacks dismiss this same instance.
     */
    private DirectoryChooserFragment mDialog;

    /**
     * Kept after inflation so handleDirectoryChoice can find the path text and clear-folder button
     * again.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "fragment.onCreateView");
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        TextView pathView = rootView.findViewById(R.id.path_view);
        pathView.setText(DownloadHelper.getDownloadDirectory(getActivity()));
        // The chooser opens at the current download directory and offers to create a folder named
        // "VkMusic", whose name the user may edit.
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName("VkMusic")
                .allowNewDirectoryNameModification(true)
                .initialDirectory(DownloadHelper.getDownloadDirectory(getActivity()))
                .build();

        mDialog = DirectoryChooserFragment.newInstance(config);

        Button chooseFolderButton = rootView.findViewById(R.id.choose_folder);
        chooseFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes this fragment the dialog's target, the fragment the chooser reports back
                // to through onSelectDirectory and onCancelChooser below.
                mDialog.setTargetFragment(SettingsFragment.this, 0);
                mDialog.show(getFragmentManager(), null);
            }
        });

        final Button clearFolder = rootView.findViewById(R.id.clear_folder);
        clearFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadHelper.clearDownloadFolder(getActivity());
                // Recomputes the occupied space after clearing, so the label shows the folder's
                // new size.
                clearFolder.setText("Очистить папку (" + DownloadHelper.calculateSpace(getActivity()) + ")");
            }
        });
        // Sets the label once at creation; after that, only the clear handler and
        // handleDirectoryChoice update it.
        clearFolder.setText("Очистить папку (" + DownloadHelper.calculateSpace(getActivity()) + ")");

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code, or without a selected directory, change nothing and
        // are only logged.
        if (requestCode == REQUEST_DIRECTORY && resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
            handleDirectoryChoice(data.getStringExtra("selected_dir"));
        }
        Log.d(TAG, "onActivityResult");
    }

    private void handleDirectoryChoice(String path) {
        // The path is saved first so the read on the next lines shows the stored value, and the
        // space label is recomputed because the new folder may hold different files.
        DownloadHelper.setDownloadDirectory(getActivity(), path);
        TextView pathView = rootView.findViewById(R.id.path_view);
        pathView.setText(DownloadHelper.getDownloadDirectory(getActivity()));
        Button clearFolder = rootView.findViewById(R.id.clear_folder);
        clearFolder.setText("Очистить папку (" + DownloadHelper.calculateSpace(getActivity()) + ")");
    }


    @Override
    public void onSelectDirectory(@NonNull String path) {
        handleDirectoryChoice(path);
        mDialog.dismiss();
    }

    @Override
    public void onCancelChooser() {
        // Closes the dialog and leaves the stored directory unchanged.
        mDialog.dismiss();
    }
}
