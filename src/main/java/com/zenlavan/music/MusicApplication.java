package com.zenlavan.music;

import android.app.Application;

import com.vk.sdk.VKSdk;

/**
 * The app's start: sets up the VK SDK and gives DownloadHelper its context.
 */
public class MusicApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
        // Until this is set, getListOfSavedMusic() with no argument throws IllegalStateException.
        DownloadHelper.setContext(this);
    }
}
