/*
 * Hosts the settings fragment full-screen in the activity's content view.
 */
package com.zenlavan.music;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity; it shows the settings screen.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
