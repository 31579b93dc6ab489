package net.valsarex.onlinegamewithbillingml;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

import net.valsarex.onlinegame.Preferences;

import shared.util.debug.DebugLog;

//Overriden standard preferences class to set default locale before content
public class PreferencesML extends Preferences {
    protected boolean debugEnabled = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.setContext(this.getApplicationContext());  //Set context needed to retrieve resources in static module

        debugEnabled = DebugLog.isDebugMode();       //Logging state

        if (debugEnabled) Log.i("WSK:PreferencesML", "onCreate");

        //Get saved setting for chosen language
        SharedPreferences pref = this.getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);

        //Get saved preferences
        String prefLang = this.getString(R.string.ml_default_lang);           //Default language
        String prefCurr = pref.getString("lang", "");                   //Saved language

        if (debugEnabled) Log.i("WSK:PreferencesML", "Current language version: " + prefCurr + " / Default language: " + prefLang);

        //Set language as saved or default
        String language;
        // An empty saved value means no language has been chosen yet, so the resource default is
        // used.
        if (!prefCurr.equals("")) {
            language = prefCurr;
        } else {
            language = prefLang;                    //Default language
        }

        try {
            //Set language
            Locale locale = new Locale(language);
            // Changes the default locale for the whole process, not just this screen.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setToDefaults();

            //Specific to language settings by OS
            if (Build.VERSION.SDK_INT < 17){
                if (debugEnabled) Log.w("WSK:PreferencesML", "Using old way to set locale!");
                config.locale = locale;                  //Old way of locale setting
            }
            else config.setLocale(locale);

            //Save configuration
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        } catch (Exception e) {
            DebugLog.logError("WSK:PreferencesML", "Problem setting locale language!", e);
        }

        //Set title
        setTitle(R.string.preferences_title);

        //Call super
        super.onCreate(savedInstanceState);
    }
}
