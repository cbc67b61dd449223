/*
 * Robolectric tests of DownloadHelper against the shadow DownloadManager: a track is queued into
 * Music/VkMusic, completed by broadcasting ACTION_DOWNLOAD_COMPLETE, then listed, sized and
 * removed. The save helper seeds a file plus its JSON metadata in the DOWNLOAD_SETTINGS
 * preferences, keyed by file name, the way a finished download is expected to leave it;
 * SettingsFragmentTest reuses it. Before each test, open() builds a fresh activity and takes the
 * download manager's shadow from it.
 */
package com.zenlavan.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyStorageRequest.class)
public class DownloadHelperTest {
    private File folder;
    private Activity activity;
    private ShadowDownloadManager downloads;

    /** A track in the folder with its metadata stored, as a finished download leaves it. */
    static void save(Context context, File dir, String name, int size, String mediaId) throws Exception {
        // The file holds size zero bytes, so its length is exactly size for the space checks.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[size]);
        }
        JSONObject meta = new JSONObject().put("title", name).put("artist", "Artist").put("duration", 1000)
                .put("media_id", mediaId).put("path", dir + "/" + name);
        // The key is the bare file name, the same name getMetadata is queried with in these tests.
        context.getSharedPreferences(DownloadHelper.DOWNLOAD_SETTINGS, Context.MODE_PRIVATE)
                .edit().putString(name, meta.toString()).commit();
    }

    @Before
    public void open() {
        // The folder downloads are expected to land in; the request destination and the listed
        // paths are checked against it.
        folder = new File(Environment.getExternalStorageDirectory(), "Music/VkMusic");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The shadow records each queued request, so tests can read back its destination and URI,
        // or count the requests.
        downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    }

    /** A screen that drops the receivers registered on it when it is destroyed, as Android does. */
    public static class ClosingScreen extends SettingsActivity {
        /**
         * Every receiver registered through this screen, so onDestroy can unregister each one.
         */
        private final List<BroadcastReceiver> receivers = new ArrayList<>();

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            receivers.add(receiver);
            return super.registerReceiver(receiver, filter);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // After this, a completion broadcast sent later cannot reach any receiver registered
            // on this screen, which is the case the first test sets up.
            for (BroadcastReceiver receiver : receivers) unregisterReceiver(receiver);
        }
    }

    /**
     * The media ID is the VK id followed by the artist, as VkHelperTest shows ("456Muse");
     * __SOURCE__ is the URL the download request fetches, and the duration is in milliseconds.
     */
    private static MediaMetadataCompat track(String mediaId, String artist, String title) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString("__SOURCE__", "https://cs1.example/track.mp3")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 215000)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .build();
    }

    @Test
    public void downloadsListsAndRemovesATrack() throws Exception {
        // a download started from a screen that has closed since
        ActivityController<ClosingScreen> closed = Robolectric.buildActivity(ClosingScreen.class).setup();
        // Queued from the screen that is destroyed next; the saved list checked below holds only
        // the AC/DC track.
        DownloadHelper.download(track("1Muse", "Muse", "Uprising"), closed.get());
        closed.pause().stop().destroy();

        // The slash in "AC/DC" and the colon in "Live: 1" do not reach the file name: the
        // destination checked below is "ACDC - Live 1.mp3", that is "artist - title.mp3" with
        // those characters dropped.
        DownloadHelper.download(track("42AC/DC", "AC/DC", "Live: 1"), activity);

        File file = new File(folder, "ACDC - Live 1.mp3");
        DownloadManager.Request request = downloads.getRequest(1);
        assertEquals(file.getPath(), shadowOf(request).getDestination().getPath());
        assertEquals(Uri.parse("https://cs1.example/track.mp3"), shadowOf(request).getUri());

        // the system finishes the download
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The shadow download manager writes no file, so the test creates the empty file a real
        // download would leave.
        new FileOutputStream(file).close();
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        // Runs the pending broadcast delivery on the main looper, so the completion receiver has
        // run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The no-argument form uses the context given through setContext;
        // theSavedListNeedsTheAppsContext shows it fails without one.
        Iterator<MediaMetadataCompat> saved = DownloadHelper.getListOfSavedMusic();
        MediaMetadataCompat track = saved.next();
        assertFalse(saved.hasNext());
        // A saved track's media ID is the original with "saved" appended, and its album is
        // "saved"; removeFile below takes that suffixed ID.
        assertEquals("42AC/DCsaved", track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals("Live: 1", track.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("AC/DC", track.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(215000, track.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals("saved", track.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        // __SOURCE__ now points at the local file instead of the download URL.
        assertEquals(file.getPath(), track.getString("__SOURCE__"));

        DownloadHelper.removeFile(activity, "42AC/DCsaved");
        assertFalse(file.exists());
        // Removing also drops the metadata entry keyed by the file name.
        assertNull(DownloadHelper.getMetadata(activity, file.getName()));
    }

    @Test
    public void aTrackAlreadyInTheFolderIsNotDownloadedAgain() throws Exception {
        folder.mkdirs();
        assertTrue(new File(folder, "Muse - Uprising.mp3").createNewFile());

        DownloadHelper.download(track("7Muse", "Muse", "Uprising"), activity);

        // The check is by file name before any request: an existing "Muse - Uprising.mp3" gives
        // this toast and no download.
        assertEquals("Уже скачано", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void onlyIdsEndingInSavedAreRemoved() throws Exception {
        folder.mkdirs();
        // The ID contains "saved" but does not end with it, so removeFile leaves the file in
        // place.
        save(activity, folder, "a.mp3", 10, "7savedX");

        DownloadHelper.removeFile(activity, "7savedX");

        assertTrue(new File(folder, "a.mp3").exists());
    }

    @Test
    public void listAndSpaceCountOnlyMp3FilesWithMetadata() throws Exception {
        folder.mkdirs();
        // 1536 Kb is 1.5 Mb, shown as "1 Mb", so the size is given in whole megabytes with the
        // fraction dropped.
        save(activity, folder, "a.mp3", 1536 * 1024, "1saved");
        save(activity, folder, "notes.txt", 4096, "2saved");
        assertTrue(new File(folder, "b.mp3").createNewFile());

        // notes.txt is not listed because it is not .mp3, and b.mp3 because it has no stored
        // metadata.
        Iterator<MediaMetadataCompat> saved = DownloadHelper.getListOfSavedMusic(activity);
        assertEquals("1saved", saved.next().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertFalse(saved.hasNext());
        assertEquals("1 Mb", DownloadHelper.calculateSpace(activity));
    }

    @Test
    public void theSavedListNeedsTheAppsContext() {
        // With the static context cleared, the no-argument list call throws IllegalStateException
        // instead of listing.
        DownloadHelper.setContext(null);
        assertThrows(IllegalStateException.class, DownloadHelper::getListOfSavedMusic);
    }
}
