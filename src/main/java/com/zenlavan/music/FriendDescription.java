/*
 * Holds one friend's numeric id, display name, photo URL and city as plain get/set pairs, with no
 * check on any value.
 */
package com.zenlavan.music;

/**
 * A VK friend as VkHelper lists it.
 */
public class FriendDescription {
    private int id;
    private String name;
    private String photoUrl;
    /**
     * Stays null until setCity is called; nothing here requires a city to be present.
     */
    private String city;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
