// Stand-in for the Adjust attribution SDK: the members this app calls, recording what they get
// in the log (tag "Adjust"). It sends nothing anywhere. Not the real SDK.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    //The configuration given to onCreate; its listener receives attributions
    public static AdjustConfig config = null;

    /**
     * Unlike the real SDK, nothing here ever calls the stored attribution listener.
     */
    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i("Adjust", "onCreate token=" + adjustConfig.appToken + " environment=" + adjustConfig.environment);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent token=" + event.eventToken + " revenue=" + event.revenue + " " + event.currency + " orderId=" + event.orderId);
    }

    public static void onResume() {
        Log.i("Adjust", "onResume");
    }

    public static void onPause() {
        Log.i("Adjust", "onPause");
    }
}
