/*
 * Robolectric tests of the settings screen: the download-folder label, the clear-folder button
 * whose text carries the folder's size, and picking a new folder either through the directory
 * chooser dialog or as an activity result. Every check goes through assertShows, which compares
 * the stored directory with both labels, so a label and the stored setting cannot drift apart
 * unnoticed.
 */
package com.zenlavan.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private File folder;
    private File other;
    private SettingsActivity activity;

    @Before
    public void open() throws Exception {
        folder = new File(Environment.getExternalStorageDirectory(), "Music/VkMusic");
        other = new File(folder, "Other");
        other.mkdirs();
        // Before the activity starts, a 3 * 1024 byte saved track goes into the subfolder Other,
        // so a label of "3 Kb" means Other is selected, while the empty parent shows "0 Kb".
        DownloadHelperTest.save(RuntimeEnvironment.getApplication(), other, "a.mp3", 3 * 1024, "1saved");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private SettingsFragment fragment() {
        // SettingsActivity adds the fragment into android.R.id.content, so it is found by that
        // container id.
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DirectoryChooserFragment openChooser() {
        activity.findViewById(R.id.choose_folder).performClick();
        // The click only schedules the chooser's transaction; executing it is what makes the
        // fragment findable below.
        activity.getFragmentManager().executePendingTransactions();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof DirectoryChooserFragment) {
                return (DirectoryChooserFragment) f;
            }
        }
        throw new AssertionError("no chooser shown");
    }

    private void assertShows(File dir, String size) {
        assertEquals(dir.getPath(), DownloadHelper.getDownloadDirectory(activity));
        assertEquals(dir.getPath(), text(R.id.path_view));
        assertEquals("Очистить папку (" + size + ")", text(R.id.clear_folder));
    }

    @Test
    public void opensOnTheDownloadFolder() {
        assertShows(folder, "0 Kb");
    }

    @Test
    public void choosingAFolderStoresItAndUpdatesTheLabels() {
        DirectoryChooserFragment chooser = openChooser();
        ListView list = chooser.getDialog().findViewById(net.rdrei.android.dirchooser.R.id.directoryList);
        // Item 0 is the Other folder, as the result asserted below shows; confirming then picks
        // the folder the chooser is in.
        list.performItemClick(null, 0, 0);
        chooser.getDialog().findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        activity.getFragmentManager().executePendingTransactions();

        assertShows(other, "3 Kb");
        // Confirming also dismisses the chooser.
        assertFalse(chooser.isAdded());
    }

    @Test
    public void cancellingTheChooserChangesNothing() {
        DirectoryChooserFragment chooser = openChooser();
        chooser.getDialog().findViewById(net.rdrei.android.dirchooser.R.id.btnCancel).performClick();
        activity.getFragmentManager().executePendingTransactions();

        assertShows(folder, "0 Kb");
        assertFalse(chooser.isAdded());
    }

    @Test
    public void aChosenFolderArrivesAsAnActivityResult() {
        Intent result = new Intent().putExtra("selected_dir", other.getPath());
        // Result code 0 changes nothing; only code 1, below, applies the path from the
        // "selected_dir" extra.
        fragment().onActivityResult(SettingsFragment.REQUEST_DIRECTORY, 0, result);
        assertShows(folder, "0 Kb");

        fragment().onActivityResult(SettingsFragment.REQUEST_DIRECTORY, 1, result);
        assertShows(other, "3 Kb");
    }

    @Test
    public void clearingDeletesOnlySavedTracks() throws Exception {
        fragment().onActivityResult(SettingsFragment.REQUEST_DIRECTORY, 1,
                new Intent().putExtra("selected_dir", other.getPath()));
        File unknown = new File(other, "b.mp3");
        File cover = new File(other, "cover.jpg");
        assertTrue(unknown.createNewFile() && cover.createNewFile());

        // Clearing deletes only files that have stored metadata, together with that metadata;
        // b.mp3 without metadata and cover.jpg survive, and the label drops to 0 Kb.
        activity.findViewById(R.id.clear_folder).performClick();

        assertFalse(new File(other, "a.mp3").exists());
        assertNull(DownloadHelper.getMetadata(activity, "a.mp3"));
        assertTrue(unknown.exists() && cover.exists());
        assertShows(other, "0 Kb");
    }
}
