/*
 * Fetches data from the VK API and turns it into app objects: friend and group descriptions, and
 * MediaMetadataCompat tracks. Each public iterator method calls a fetch method, which clears the
 * shared static lastResponse and runs a request synchronously with VkJsonResponseListener; that
 * listener appends every entry of response.items to the list. The iterator method then converts
 * each stored item and skips any that fail to parse. Every fetch reuses the one list, so a caller
 * must finish converting one result before another fetch starts. getUsername uses its own listener
 * and returns its initial empty value if the request or the parsing fails.
 */
package com.zenlavan.music;

import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import com.example.android.uamp.utils.LogHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkHelper {

    private static final String TAG = LogHelper.makeLogTag(VkHelper.class);

    /**
     * Field names read from VK user and group objects.
     */
    private static final String VK_JSON_GROUP_NAME = "name";
    private static final String VK_JSON_FIRST_NAME = "first_name";
    private static final String VK_JSON_LAST_NAME= "last_name";
    private static final String VK_JSON_ID = "id";
    private static final String VK_JSON_TITLE= "title";
    private static final String VK_JSON_PHOTO= "photo_50";
    private static final String VK_JSON_CITY= "city";

    /**
     * Field names read from VK audio items when building tracks.
     */
    private static final String JSON_TITLE = "title";
    private static final String JSON_ARTIST = "artist";
    private static final String JSON_SOURCE= "url";
    private static final String JSON_DURATION = "duration";
    private static final String JSON_ID = "id";

    /**
     * Buffer shared by every fetch: cleared before each request, filled by VkJsonResponseListener
     * and read by the iterator methods, so it holds only the latest request's items.
     */
    private static ArrayList<JSONObject> lastResponse = new ArrayList<>();

    public static String getUsername() {
        // A one-element array lets the anonymous listener store the name; the request runs
        // synchronously, so the value is set before the return.
        final String[] result = {""};

        VKApi.users().get().executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    Log.d(TAG, "account: " + response.json.toString());
                    // The first element of the response array is the current account's profile.
                    JSONObject accountInfo = response.json.getJSONArray("response").getJSONObject(0);
                    result[0] = accountInfo.getString(VK_JSON_FIRST_NAME) + " " + accountInfo.getString(VK_JSON_LAST_NAME);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
            }
        });
        return result[0];
    }

    public static Iterator<FriendDescription> getFriendsIterator() {
        VkHelper.fetchJSONFromVkFriends();
        ArrayList<FriendDescription> friends = new ArrayList<>();
        for (int i = 0; i < VkHelper.lastResponse.size(); i++) {
            try {
                // A friend whose JSON lacks a required field is skipped after its stack trace is
                // printed; the other friends are still returned.
                friends.add(VkHelper.buildFriendDescriptionFromJSON(VkHelper.lastResponse.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return friends.iterator();
    }

    public static Iterator<GroupDescription> getGroupsIterator() {
        VkHelper.fetchJSONFromVkGroups();
        ArrayList<GroupDescription> groups = new ArrayList<>();
        for (int i = 0; i < VkHelper.lastResponse.size(); i++) {
            try {
                groups.add(VkHelper.buildGroupDescriptionFromJSON(VkHelper.lastResponse.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return groups.iterator();
    }

    /**
     * The friend's id is used as the audio owner and also as the album name of each track.
     */
    public static Iterator<MediaMetadataCompat> getMusicByFriendIterator(String id) {
        VkHelper.fetchJSONFromVkFriendsAudio(id);
        ArrayList<MediaMetadataCompat> tracks = new ArrayList<>();
        for (int i = 0; i < VkHelper.lastResponse.size(); i++) {
            try {
                tracks.add(VkHelper.buildFromJSON(VkHelper.lastResponse.get(i), id));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tracks.iterator();
    }

    public static Iterator<MediaMetadataCompat> getMusicByGroupIterator(String id) {
        VkHelper.fetchJSONFromVkGroupsAudio(id);
        ArrayList<MediaMetadataCompat> tracks = new ArrayList<>();
        for (int i = 0; i < VkHelper.lastResponse.size(); i++) {
            try {
                tracks.add(VkHelper.buildFromJSON(VkHelper.lastResponse.get(i), id));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tracks.iterator();
    }

    public static Iterator<MediaMetadataCompat> getRecommendedIterator() {
        VkHelper.fetchJSONFromVkRecommended();
        ArrayList<MediaMetadataCompat> tracks = new ArrayList<>();
        for (int i = 0; i < VkHelper.lastResponse.size(); i++) {
            try {
                // Recommended tracks get the fixed album name "recommended".
                tracks.add(VkHelper.buildFromJSON(VkHelper.lastResponse.get(i), "recommended"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tracks.iterator();
    }

    private static MediaMetadataCompat buildFromJSON(JSONObject json, String album) throws JSONException {
        String title = json.getString(JSON_TITLE);
        String artist = json.getString(JSON_ARTIST);
        String source = json.getString(JSON_SOURCE);
        // VK gives the duration in seconds, while the metadata holds milliseconds: 215 becomes
        // 215000.
        int duration = json.getInt(JSON_DURATION) * 1000;
        // The media id joins the track id and the artist, e.g. "456" and "Queen" give "456Queen".
        String id = json.getString(JSON_ID) + artist;

        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString("__SOURCE__", source)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .build();
    }

    private static FriendDescription buildFriendDescriptionFromJSON(JSONObject jsonObject) throws JSONException {
        FriendDescription friendDescription = new FriendDescription();
        friendDescription.setId(jsonObject.getInt(VK_JSON_ID));
        friendDescription.setName(jsonObject.getString(VK_JSON_FIRST_NAME) + " " + jsonObject.getString(VK_JSON_LAST_NAME));
        // photo_50 is read with getString, so it is required; a friend without it throws and is
        // skipped by the caller.
        friendDescription.setPhotoUrl(jsonObject.getString(VK_JSON_PHOTO));
        // "city" is optional in a VK profile: a friend without it is listed with no city.
        if (jsonObject.has(VK_JSON_CITY)) {
            friendDescription.setCity(jsonObject.getJSONObject(VK_JSON_CITY).getString(VK_JSON_TITLE));
        }
        return friendDescription;
    }

    private static GroupDescription buildGroupDescriptionFromJSON(JSONObject jsonObject) throws JSONException {
        GroupDescription groupDescription = new GroupDescription();
        groupDescription.setId(jsonObject.getInt(VK_JSON_ID));
        groupDescription.setName(jsonObject.getString(VK_JSON_GROUP_NAME));
        groupDescription.setPhotoUrl(jsonObject.getString(VK_JSON_PHOTO));
        return groupDescription;
    }

    private static void fetchJSONFromVkFriends() {
        lastResponse.clear();
        // Asks for up to 100 friends, ordered by hints, with photo_50 and city included, since
        // buildFriendDescriptionFromJSON reads both fields.
        VKApi.friends().get(VKParameters.from("order", "hints", "fields", "photo_50,city", "count", 100)).executeSyncWithListener(new VkJsonResponseListener());
    }

    private static void fetchJSONFromVkFriendsAudio(String friendId) {
        lastResponse.clear();
        VKApi.audio().get(VKParameters.from("owner_id", friendId, "count", 100)).executeSyncWithListener(new VkJsonResponseListener());
    }

    private static void fetchJSONFromVkGroups() {
        lastResponse.clear();
        // extended=1 asks for full group objects, from which buildGroupDescriptionFromJSON reads
        // the name and photo_50; no count is passed here.
        VKApi.groups().get(VKParameters.from("extended", 1)).executeSyncWithListener(new VkJsonResponseListener());
    }

    private static void fetchJSONFromVkGroupsAudio(String groupId) {
        lastResponse.clear();
        // group audio belongs to a negative owner id
        VKApi.audio().get(VKParameters.from("owner_id", "-" + groupId, "count", 100)).executeSyncWithListener(new VkJsonResponseListener());
    }

    private static void fetchJSONFromVkRecommended() {
        lastResponse.clear();
        // Loads up to 100 tracks recommended for the current account.
        VKApi.audio().getRecommendations(VKParameters.from("count", 100)).executeSyncWithListener(new VkJsonResponseListener());
    }

    /**
     * Copies each entry of response.items into lastResponse and only logs failures.
     */
    private static class VkJsonResponseListener extends VKRequest.VKRequestListener {

        @Override
        public void onComplete(VKResponse response) {
            super.onComplete(response);
            try {
                // If the JSON does not have the response.items shape, the exception is printed and
                // nothing is added, so the caller gets an empty iterator.
                JSONArray items = response.json.getJSONObject("response").getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = (JSONObject) items.get(i);
                    lastResponse.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(VKError error) {
            // Nothing is added on error, so lastResponse stays as the fetch left it after
            // clearing, and the iterator method returns no items.
            super.onError(error);
            Log.d(TAG, "error " + error.errorCode);
            if (error.errorMessage != null) Log.d(TAG, error.errorMessage);
            if (error.errorReason != null) Log.d(TAG, error.errorReason);
        }

        @Override
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            // Unlike the other overrides, this one does not call super; it only logs the attempt
            // number.
            Log.d(TAG, "attempt failed: " + attemptNumber);
        }
    }
}
