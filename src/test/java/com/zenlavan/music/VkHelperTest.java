/*
 * Robolectric tests of VkHelper against the local VkApiServer, which each test fills with its own
 * data and starts through serve(); stop() shuts it after each test. They show how VK's JSON
 * becomes app objects: a name is first and last name joined by a space, a track's media ID is its
 * VK id followed by the artist, seconds become milliseconds, and the album holds the owner id or
 * "recommended". An error answer and an unreachable server both give empty results rather than
 * exceptions.
 */
package com.zenlavan.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.media.MediaMetadataCompat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;

import vkserver.VkApiServer;

@RunWith(RobolectricTestRunner.class)
public class VkHelperTest {
    private VkApiServer server;

    private void serve(VkApiServer vk) throws Exception {
        // Kept in the field so stop() can shut the server even when an assertion fails midway.
        server = vk.start();
    }

    @After
    public void stop() {
        // Null when the test started no server, or already stopped it itself, as
        // errorsGiveEmptyResults does.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A VK user object; photo_50 is the field read as the photo URL.
     */
    private static JSONObject person(int id, String first, String last) throws Exception {
        return new JSONObject().put("id", id).put("first_name", first).put("last_name", last)
                .put("photo_50", "https://pp.example/" + id + ".jpg");
    }

    private static JSONObject song(int id, String artist, String title, int seconds) throws Exception {
        return new JSONObject().put("id", id).put("artist", artist).put("title", title)
                .put("duration", seconds).put("url", "https://cs.example/" + id + ".mp3");
    }

    private static void assertTrack(MediaMetadataCompat track, String mediaId, String title, long ms, String album) {
        assertEquals(mediaId, track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals(title, track.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(ms, track.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(album, track.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
    }

    @Test
    public void accountName() throws Exception {
        serve(new VkApiServer(person(1, "Pavel", "Durov")));
        assertEquals("Pavel Durov", VkHelper.getUsername());
    }

    @Test
    public void friendsWithAndWithoutACity() throws Exception {
        // Only Anna has a city object, whose title becomes getCity(); Boris, without one, is still
        // listed.
        serve(new VkApiServer(null)
                .friend(person(5, "Anna", "Ivanova").put("city", new JSONObject().put("id", 2).put("title", "Москва")))
                .friend(person(6, "Boris", "Petrov")));

        // Friends come back in the order the server was given them.
        Iterator<FriendDescription> friends = VkHelper.getFriendsIterator();
        FriendDescription anna = friends.next();
        assertEquals("Boris Petrov", friends.next().getName());
        assertFalse(friends.hasNext());
        assertEquals(5, anna.getId());
        assertEquals("Anna Ivanova", anna.getName());
        assertEquals("https://pp.example/5.jpg", anna.getPhotoUrl());
        assertEquals("Москва", anna.getCity());
    }

    @Test
    public void groups() throws Exception {
        serve(new VkApiServer(null)
                .group(new JSONObject().put("id", 9).put("name", "Rock").put("photo_50", "https://pp.example/g9.jpg")));

        GroupDescription group = VkHelper.getGroupsIterator().next();
        assertEquals(9, group.getId());
        assertEquals("Rock", group.getName());
        assertEquals("https://pp.example/g9.jpg", group.getPhotoUrl());
    }

    @Test
    public void tracksOfAFriendAndOfAGroup() throws Exception {
        // Group audio is stored under the negated id "-7", so getMusicByGroupIterator("7") must
        // ask for owner_id -7; the album is "7" in both cases.
        serve(new VkApiServer(null)
                .audio("7", song(456, "Muse", "Uprising", 215))
                .audio("-7", song(457, "Queen", "Bohemian Rhapsody", 354)));

        Iterator<MediaMetadataCompat> friend = VkHelper.getMusicByFriendIterator("7");
        MediaMetadataCompat uprising = friend.next();
        assertFalse(friend.hasNext());
        // 215 seconds become 215000 ms, and the media ID "456Muse" is id 456 followed by the
        // artist.
        assertTrack(uprising, "456Muse", "Uprising", 215000, "7");
        assertEquals("https://cs.example/456.mp3", uprising.getString("__SOURCE__"));

        assertTrack(VkHelper.getMusicByGroupIterator("7").next(), "457Queen", "Bohemian Rhapsody", 354000, "7");
    }

    @Test
    public void recommendations() throws Exception {
        serve(new VkApiServer(null).recommendation(song(1, "Muse", "Madness", 281)));
        assertTrack(VkHelper.getRecommendedIterator().next(), "1Muse", "Madness", 281000, "recommended");
    }

    @Test
    public void errorsGiveEmptyResults() throws Exception {
        serve(new VkApiServer(null).audio("7", song(456, "Muse", "Uprising", 215)));
        // The server was built with a null user, so users.get answers error 113 and the name comes
        // back empty.
        assertEquals("", VkHelper.getUsername());
        // There is no audio for owner -8, so the server answers error 15, and the iterator is
        // empty.
        assertFalse(VkHelper.getMusicByGroupIterator("8").hasNext());

        // With the server gone the request cannot connect at all, and the iterator is still empty.
        server.stop();
        server = null;
        assertFalse(VkHelper.getMusicByFriendIterator("7").hasNext());
    }
}
