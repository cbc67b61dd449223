/*
 * Holds one group's numeric id, name and photo URL as plain get/set pairs; the id starts at 0 and
 * the strings at null until set, and no setter checks its value.
 */
package com.zenlavan.music;

/**
 * A VK group as VkHelper lists it.
 */
public class GroupDescription {
    private int id;
    private String name;
    private String photoUrl;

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
}
