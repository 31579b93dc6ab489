/*
 * Keeps the language a device is subscribed to for push messages and reports each subscription
 * change to the game server. The language is loaded from default preferences at construction and
 * rewritten on every update. The server call runs on its own thread so a caller on the UI thread
 * is never blocked.
 */
package net.valsarex.onlinegame;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.valsarex.onlinegame.util.ApiRequest;

//Push subscription: the subscribed language, kept in preferences, and the server's "push" action
public class PushManager {
    public String language;

    private final Context context;
    private final SharedPreferences prefs;
    private final String guid;

    public PushManager(Context context, String guid) {
        // The application context is kept so the background request thread does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.guid = guid;
        this.language = prefs.getString("push_language", "");
    }

    public void updateSubscription(final int state, final String lang) {
        language = lang;
        prefs.edit().putString("push_language", lang).apply();

        // ApiRequest.execute does blocking network I/O, so it runs on a new thread; its success
        // flag and reply are not read here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiRequest request = new ApiRequest(context);
                // The third argument, the request secret, is sent as an empty string for this
                // action.
                request.setServer(context.getString(R.string.valsarex_url), context.getString(R.string.valsarex_project), "");
                request.setAction("push");
                request.addParam("guid", guid);
                request.addParam("language", lang);
                request.addParam("state", String.valueOf(state));
                request.execute();
            }
        }).start();
    }
}
