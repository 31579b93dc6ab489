// Stand-in for the MyTracker attribution SDK: the members this app calls, recording what they get
// in the log (tag "MyTracker"). It sends nothing anywhere. Not the real SDK.
package com.my.tracker;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

public class MyTracker {
    public interface AttributionListener {
        void onReceiveAttribution(MyTrackerAttribution attribution);
    }

    private static final MyTrackerConfig trackerConfig = new MyTrackerConfig();
    private static final MyTrackerParams trackerParams = new MyTrackerParams();
    //The listener given by the app; it receives attributions
    public static AttributionListener attributionListener = null;

    public static MyTrackerConfig getTrackerConfig() {
        return trackerConfig;
    }

    public static MyTrackerParams getTrackerParams() {
        return trackerParams;
    }

    public static void setDebugMode(boolean debugMode) {
        Log.i("MyTracker", "setDebugMode " + debugMode);
    }

    /**
     * Unlike the real SDK, nothing here ever calls this listener, so tests call
     * attributionListener directly.
     */
    public static void setAttributionListener(AttributionListener listener) {
        attributionListener = listener;
    }

    public static void initTracker(String sdkKey, Application application) {
        Log.i("MyTracker", "initTracker key=" + sdkKey);
    }

    //The deeplink of the intent: its data URI, or null
    public static String handleDeeplink(Intent intent) {
        Uri uri = (intent == null) ? null : intent.getData();
        return (uri == null) ? null : uri.toString();
    }

    public static void trackEvent(String name) {
        Log.i("MyTracker", "trackEvent " + name);
    }

    /**
     * Drops params, which the real SDK sends with the level event.
     */
    public static void trackLevelEvent(int level, Map<String, String> params) {
        Log.i("MyTracker", "trackLevelEvent " + level);
    }

    public static void trackRegistrationEvent(String userId) {
        Log.i("MyTracker", "trackRegistrationEvent " + userId);
    }

    public static void trackLoginEvent(String userId) {
        Log.i("MyTracker", "trackLoginEvent " + userId);
    }

    /**
     * Drops skuDetails and dataSignature, which the real SDK sends.
     */
    public static void trackPurchaseEvent(JSONObject skuDetails, JSONObject purchaseData, String dataSignature) {
        Log.i("MyTracker", "trackPurchaseEvent " + purchaseData);
    }
}
