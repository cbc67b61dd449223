package com.zenlavan.music;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Host shadow: Robolectric's Request refuses non-standard folders as SDK 29+ does. Android, for this
 * app's target (below 29, legacy storage), makes the folder under external storage; this does the same.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        // dirType is resolved under external storage, and the folder is made first, as Android
        // below 29 does. The test then reads the destination path back from the request.
        File folder = new File(Environment.getExternalStorageDirectory(), dirType);
        folder.mkdirs();
        setDestinationFromBase(folder, subPath);
        return request;
    }
}
