package com.appodeal.ads;

import android.app.Activity;

/**
 * Stand-in for the Appodeal ad service, which is not rebuilt here: show(...) shows no ad.
 */
public class Appodeal {

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }
}
