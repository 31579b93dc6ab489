/*
 * Settings screen built from the preferences XML resource; its values are stored in the default
 * shared preferences, where the game activity reads the "push" switch.
 */
package net.valsarex.onlinegame;

import android.os.Bundle;
import android.preference.PreferenceActivity;

//Settings screen: the push notifications switch (key "push")
public class Preferences extends PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
