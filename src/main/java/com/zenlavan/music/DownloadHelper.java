/*
 * Downloads tracks through the Android DownloadManager into a folder kept in the "downloads"
 * SharedPreferences file. It also keeps a JSON record of each finished track in that same file,
 * keyed by the track's filename. download queues a request and stores the filename and the
 * metadata in two static maps under the download ID. One broadcast receiver later reads those maps
 * and writes the record through createMetadata. The listing, removal, clearing and size methods
 * each scan the current folder for ".mp3" files and act only on files that have a record; the
 * no-argument getListOfSavedMusic needs setContext to have been called first.
 */
package com.zenlavan.music;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.example.android.uamp.utils.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {
    private static final String TAG = LogHelper.makeLogTag(DownloadHelper.class);

    public static final String DOWNLOAD_SETTINGS = "downloads";
    public static final String DOWNLOAD_DIRECTORY = "download_directory";
    /**
     * Relative to the external storage root, which getDownloadDirectory puts in front: a root of
     * "/storage/emulated/0" gives "/storage/emulated/0/Music/VkMusic".
     */
    private static final String DEFAULT_DIRECTORY = "Music/VkMusic";

    private static final String META_TITLE = "title";
    private static final String META_DURATION = "duration";
    private static final String META_ARTIST = "artist";
    private static final String META_MEDIA_ID = "media_id";
    /**
     * The key "path" holds the absolute file path, both in the MediaMetadataCompat built by
     * download and in the stored JSON record.
     */
    private static final String META_SOURCE = "path";


    /**
     * Read only by the no-argument getListOfSavedMusic, which throws IllegalStateException while
     * this is still null.
     */
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    /**
     * Both maps are keyed by the ID that enqueue returns. Entries are added once per queued
     * download, and nothing in this class removes them.
     */
    private static HashMap<Long, String> filenames = new HashMap<>();
    private static HashMap<Long, MediaMetadataCompat> items = new HashMap<>();

    /**
     * Static and never reset, so only the first download that passes the duplicate check registers
     * a receiver.
     */
    private static boolean receiverRegistered = false;

    /**
     * Enqueues the track in the system download manager and saves its metadata once the download completes.
     *
     * @param itemData
     * @param context
     */
    public static void download(MediaMetadataCompat itemData, Context context) {
        Appodeal.show((Activity)context, 129);

        // The remote URL is read from the custom "__SOURCE__" key, the same key that buildFromJSON
        // fills with the local path for saved tracks.
        String url = itemData.getString("__SOURCE__");

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The name is "Artist - Title.mp3" with ":" and "/" removed, so artist "AC/DC" and title
        // "T.N.T: Live" give "ACDC - T.N.T Live.mp3". This name is also the preferences key for
        // the track's record.
        String filename = escapeStringAsFilename(itemData.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) + " - " + itemData.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + ".mp3");

        // Duplicates are detected only by a file of the same name in the current folder, so two
        // tracks with the same artist and title count as one; in that case nothing is queued and
        // only the toast is shown.
        if (containsFilename(context, filename)) {
            Toast.makeText(context, "Уже скачано", Toast.LENGTH_SHORT).show();
        } else {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            String externalStorageDir =  Environment.getExternalStorageDirectory().toString();

            String downloadDir = getDownloadDirectory(context);


            Log.d(TAG, "external: " + externalStorageDir);
            Log.d(TAG, "download dir: " + downloadDir);

            // With root "/storage/emulated/0" and folder "/storage/emulated/0/Music/VkMusic", the
            // result is "/Music/VkMusic". A folder that does not contain the root is passed on
            // unchanged.
            if (downloadDir.contains(externalStorageDir)) {
                // the destination is passed relative to the external storage root
                Log.d(TAG, "download dir contains external public dir");
                downloadDir = downloadDir.replace(externalStorageDir, "");
                Log.d(TAG, "download dir res: " + downloadDir);


            }

            // The first argument is resolved against the public external storage root, which is
            // why the root prefix was stripped above.
            request.setDestinationInExternalPublicDir(downloadDir, filename);


            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The completion broadcast carries this same ID in EXTRA_DOWNLOAD_ID, and the receiver
            // uses it to find the map entries.
            long id = dm.enqueue(request);

            // Both map entries are written right after enqueue, and the receiver looks them up by
            // the ID the broadcast carries.
            DownloadHelper.filenames.put(id, filename);
            // The track keeps the path it is saved under, even if the folder setting changes
            // before the download completes.
            DownloadHelper.items.put(id, new MediaMetadataCompat.Builder(itemData)
                    .putString(META_SOURCE, getDownloadDirectory(context) + "/" + filename).build());

            // The static flag means one receiver per process, registered on the application
            // context so that it outlives the screen that started the download. Later calls reuse
            // it for every download ID; only a successful download gets its metadata.
            if (!DownloadHelper.receiverRegistered) {
                DownloadHelper.receiverRegistered = true;
                context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // -1 is only the fallback used when the broadcast lacks the extra.
                        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        Cursor cursor = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                                .query(new DownloadManager.Query().setFilterById(id));
                        // Any status other than STATUS_SUCCESSFUL writes no record. A file left in
                        // the folder without a record is then ignored by every scanning method.
                        if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            createMetadata(
                                    context,
                                    DownloadHelper.filenames.get(id),
                                    DownloadHelper.items.get(id)
                            );
                        }
                        // Runs on both branches, so the cursor is closed whether or not a record
                        // was written.
                        cursor.close();
                    }
                }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        }
    }

    /**
     * Get directory for downloaded files from preferences
     *
     * @param context
     * @return the directory
     */
    public static String getDownloadDirectory(Context context) {
        SharedPreferences sPref = context.getSharedPreferences(DOWNLOAD_SETTINGS, Context.MODE_PRIVATE);

        // The default is built on each call from the current storage root and is never written
        // back. Only setDownloadDirectory stores a value.
        return sPref.getString(DOWNLOAD_DIRECTORY, Environment.getExternalStorageDirectory() + "/" + DEFAULT_DIRECTORY);

    }

    /**
     * Stores a new directory for downloaded files in preferences
     *
     * @param context
     * @param newDirectory
     */
    public static void setDownloadDirectory(Context context, String newDirectory) {
        SharedPreferences sPref = context.getSharedPreferences(DOWNLOAD_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        // Every later call reads the new path, including the scans. Those look only in the current
        // folder, so tracks in an earlier folder stop being listed, removed or counted.
        ed.putString(DOWNLOAD_DIRECTORY, newDirectory);

        // TODO: move old files to the new directory OR move them to MediaStore to display in file explorer
        ed.commit();
    }

    /**
     * Saves the metadata of a downloaded track as JSON in preferences, keyed by its filename
     *
     * @param context
     */
    private static void createMetadata(Context context, String filename, MediaMetadataCompat itemData) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(META_TITLE, itemData.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            jsonObject.put(META_ARTIST, itemData.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            // Stored as a long in milliseconds, while buildFromJSON reads it back with getInt.
            jsonObject.put(META_DURATION, itemData.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
            // The suffix marks the ID of a local copy: "42" is stored as "42saved". removeFile
            // acts only on IDs that end this way.
            jsonObject.put(META_MEDIA_ID, itemData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) + "saved");
            // The path is the one taken when the download was enqueued.
            jsonObject.put(META_SOURCE, itemData.getString(META_SOURCE));

            Log.d(TAG, "abs path: " + itemData.getString(META_SOURCE));

            SharedPreferences sPref = context.getSharedPreferences(DOWNLOAD_SETTINGS, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            // Keyed by the bare filename, which the scans look up through File.getName.
            ed.putString(filename, jsonObject.toString());
            ed.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param context
     * @param filename
     * @return the stored metadata, or null if none
     */
    public static JSONObject getMetadata(Context context, String filename) {
        SharedPreferences sPref = context.getSharedPreferences(DOWNLOAD_SETTINGS, Context.MODE_PRIVATE);

        try {
            // Returns null for a name with no record, and also for a stored value that fails to
            // parse as JSON, after printing the stack trace.
            if (sPref.contains(filename)) {
                return new JSONObject(sPref.getString(filename, ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     *
     * @param context
     * @param filename
     */
    public static void removeMetadata(Context context, String filename) {
        SharedPreferences sPref = context.getSharedPreferences(DOWNLOAD_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.remove(filename);
        editor.commit();
    }

    /**
     *
     * @param context
     * @param filename filename without dir-path
     * @return
     */
    public static boolean containsFilename(Context context, String filename) {
        // Checks only the folder that is set now; the record in preferences plays no part.
        String path = getDownloadDirectory(context) + "/" + filename;
        Log.d(TAG, "contains? " + path);

        File file = new File(path);
        return file.exists();
    }

    /**
     *
     * @param fileName
     * @return
     */
    private static String removeExtension(String fileName) {
        // Cuts at the last dot, but only when the first dot is past index 0. So "a.b.mp3" gives
        // "a.b", while ".mp3" and "noext" come back unchanged.
        return fileName.indexOf(".") > 0 ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
    }

    /**
     *
     * @return
     */
    public static Iterator<MediaMetadataCompat> getListOfSavedMusic() {
        if (sContext ==  null) {
            throw new IllegalStateException("Download Helper sContext not initialized");
        }
        // Delegates with the context stored by setContext.
        return getListOfSavedMusic(sContext);
    }

    /**
     *
     * @param context
     * @return
     */
    public static Iterator<MediaMetadataCompat> getListOfSavedMusic(Context context) {
        Log.d(TAG, "getListOfSavedMusic");

        ArrayList<MediaMetadataCompat> tracks = new ArrayList<MediaMetadataCompat>();

        try {
            String path = getDownloadDirectory(context) + "/";
            Log.d("Files", "Path: " + path);
            File f = new File(path);
            File file[] = f.listFiles();
            // listFiles returns null when the path is not a readable directory, so a missing
            // folder gives an empty iterator instead of an error.
            if (file == null) {
                return tracks.iterator();
            }
            Log.d("Files", "Size: "+ file.length);
            for (int i=0; i < file.length; i++) {
                // Files ending in ".mp3" that have no record are skipped without notice, and so
                // are files of any other type.
                if (file[i].getPath().endsWith(".mp3")) {
                    JSONObject metaJson = DownloadHelper.getMetadata(context, file[i].getName());
                    if (metaJson != null) {
                        tracks.add(buildFromJSON(metaJson));
                    }
                    Log.d("Files", "FileName:" + file[i].getName());
                }
            }

            return tracks.iterator();

        } catch (JSONException e) {
            LogHelper.e(TAG, e, "Could not retrieve music list while searching");
            // A record missing any required field aborts the whole listing with this exception,
            // instead of skipping just that track.
            throw new RuntimeException("Could not retrieve music list", e);
        }
    }

    /**
     *
     * @param context
     * @param musicId
     */
    public static void removeFile(Context context, String musicId) {
        if (musicId.contains("saved")) {
            Log.d(TAG, "contains saved " + musicId.lastIndexOf("saved") + ":" +  (musicId.length() - "saved".length()));
            // Goes on only when "saved" ends the ID. For "42saved" the last index is 2 and 7 - 5 =
            // 2, so it proceeds; for "saved42" the index is 0 against 2, so it returns.
            if (musicId.lastIndexOf("saved") == (musicId.length() - "saved".length())) {

            } else {
                return;
            }
        } else {
            return;
        }

        try {
            String path = getDownloadDirectory(context) + "/";
            Log.d("Files", "Path: " + path);
            File f = new File(path);
            File file[] = f.listFiles();
            if (file == null) {
                return;
            }
            Log.d("Files", "Size: "+ file.length);
            for (int i=0; i < file.length; i++) {
                if (file[i].getPath().endsWith(".mp3")) {
                    JSONObject metaJson = DownloadHelper.getMetadata(context, file[i].getName());
                    if (metaJson != null) {
                        Log.d(TAG, metaJson.getString(META_MEDIA_ID) + ".equals " + musicId);
                        // Compares the full stored ID, suffix included. The break means at most
                        // one file is removed per call.
                        if (metaJson.getString(META_MEDIA_ID).equals(musicId)) {
                            // The record is removed before the delete, and the boolean result of
                            // delete is not read.
                            DownloadHelper.removeMetadata(context, file[i].getName());
                            Log.d(TAG, "delete file: " + file[i].getName());
                            file[i].delete();
                            break;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            LogHelper.e(TAG, e, "Could not retrieve music list while searching");
            throw new RuntimeException("Could not retrieve music list", e);
        }
    }

    /**
     * Deletes every ".mp3" in the current folder that has a record, and removes that record too.
     * Other files are left in place.
     */
    public static void clearDownloadFolder(Context context) {
        Log.d(TAG, "clearing download folder");
        String path = getDownloadDirectory(context) + "/";
        Log.d("Files", "Path: " + path);
        File f = new File(path);
        File file[] = f.listFiles();
        if (file == null) {
            return;
        }
        Log.d("Files", "Size: "+ file.length);
        for (int i=0; i < file.length; i++) {
            if (file[i].getPath().endsWith(".mp3")) {
                JSONObject metaJson = DownloadHelper.getMetadata(context, file[i].getName());
                if (metaJson != null) {
                    DownloadHelper.removeMetadata(context, file[i].getName());
                    Log.d(TAG, "delete file: " + file[i].getName());
                    file[i].delete();
                }
            }
        }
    }

    /**
     * Sums the sizes of the recorded ".mp3" files in the current folder and formats the total. A
     * missing folder gives "0 Kb".
     */
    public static String calculateSpace(Context context)
    {
        Log.d(TAG, "calculating space");
        long size = 0;
        String path = getDownloadDirectory(context) + "/";
        Log.d("Files", "Path: " + path);
        File f = new File(path);
        File file[] = f.listFiles();
        if (file == null) {
            return getReadableFolderSize(size);
        }
        Log.d("Files", "Size: "+ file.length);
        for (int i=0; i < file.length; i++) {
            if (file[i].getPath().endsWith(".mp3")) {
                JSONObject metaJson = DownloadHelper.getMetadata(context, file[i].getName());
                if (metaJson != null) {
                    size += getFolderSize(file[i]);
                }
            }
        }

        return getReadableFolderSize(size);
    }

    private static String getReadableFolderSize(long size) {
        // Both divisions truncate. 5,000,000 bytes gives 4882 KB and then "4 Mb"; 1,048,575 bytes
        // gives "1023 Kb"; anything under 1024 bytes gives "0 Kb".
        long Filesize=size/1024;
        String value = "";
        if(Filesize>=1024)
        {
            value = Filesize / 1024 + " Mb";
        }
        else
        {
            value=Filesize+" Kb";
        }

        return value;
    }

    public static long getFolderSize(File f) {
        long size = 0;
        // Recurses into directories and adds up the lengths of the regular files under them. For a
        // plain file, as calculateSpace passes, the result is just its length.
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size = f.length();
        }
        return size;
    }

    /**
     *
     * @param json
     * @return
     * @throws JSONException
     */
    private static MediaMetadataCompat buildFromJSON(JSONObject json) throws JSONException {
        String title = json.getString(META_TITLE);
        String artist = json.getString(META_ARTIST);
        String source = json.getString(META_SOURCE);
        // Milliseconds, read as an int although createMetadata stored a long.
        int duration = json.getInt(META_DURATION); // ms

        LogHelper.d(TAG, "Found music track: ", json);

        // TODO: handle saved tracks separately
        String album = "saved";

        // This ID already ends in "saved", which is the form removeFile matches against.
        String id = json.getString(META_MEDIA_ID);

        // "__SOURCE__" here holds the absolute local path, under the same key download reads the
        // remote URL from. The album is always "saved".
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString("__SOURCE__", source)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .build();
    }

    public static String escapeStringAsFilename(String s) {
        // Removes only ":" and "/"; every other character, spaces included, is kept.
        return s.replace(":", "").replace("/", "");
    }
}
