/*
 * Starts the Adjust and MyTracker tracking SDKs when the process starts, using settings read from
 * string resources. onCreate first gives DebugLog its context, then stops through killIfReplacing
 * if resources are unavailable, then configures Adjust and after it MyTracker. Both attribution
 * callbacks pass their results on as local broadcasts named "ADJUST_ATTRIBUTION" and
 * "MYTRACKER_ATTRIBUTION". The loaded settings live in static fields so the static is...Supported
 * checks can read them.
 */
package net.valsarex.onlinegamewithbillingml;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerAttribution;
import com.my.tracker.MyTrackerConfig;

import shared.util.debug.DebugLog;

public class GlobalApplication extends Application {
    /**
     * These stay "" and false until onCreate loads them, so both support checks return false
     * before that.
     */
    private static String adjustToken = "";
    private static String adjustEnvironment = "";
    private static String myTrackerKey = "";
    private static boolean myTrackerEnabled = false;
    /**
     * Passed to MyTracker's buffering-period setting during initialization.
     */
    private static int bufferingPeriod = 10;
    private boolean debugMode = false;

    //Returns true (and kills the process) if app resources are unavailable or could not be checked
    private boolean killIfReplacing() {
        boolean replacing = true;
        try {
            if (this.getResources() == null) {
                if (debugMode) Log.w("WSK:GlobalApplication", "App is replacing!..");
            } else if (this.getAssets() == null) {
                if (debugMode) Log.w("WSK:GlobalApplication", "App is replacing!..");
            } else {
                replacing = false;
            }
        } catch (Exception e) {
            DebugLog.logError("WSK:GlobalApplication", "Problem checking app replacing state {checkAppReplacingState}!", e);
        }

        if (replacing) {
            if (debugMode) Log.w("WSK:GlobalApplication", "Killing app!..");
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        return replacing;
    }

    //Returns true if Adjust allowed to run in current OS version
    public static boolean isAdjustSupported() {
        final int MIN_SUPPORTED_OS = 9; // Version: 2.3

        // Both conditions are required: API level 9 or higher and a non-empty token. If reading
        // the token resource failed in onCreate, the token stays "" and Adjust setup is skipped.
        return (Build.VERSION.SDK_INT >= MIN_SUPPORTED_OS) && (!adjustToken.equals(""));
    }

    //Returns true if MyTracker is allowed in preferences & in minimal OS version specified
    public static boolean isMyTrackerSupported() {
        final int MIN_SUPPORTED_OS = 14; // Version: 4.0

        // All three must hold. For example, a non-empty key on API 21 still gives false when
        // mytracker_enabled is not exactly "1".
        return (Build.VERSION.SDK_INT >= MIN_SUPPORTED_OS) && (!myTrackerKey.equals("")) && myTrackerEnabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must run before isDebugMode, because DebugLog reads resources through this context.
        DebugLog.setContext(this.getBaseContext());            //Set context needed to retrieve resources in static module

        //Debug mode (if detected, enable logs output)
        debugMode = DebugLog.isDebugMode();
        if (debugMode) Log.d("WSK:GlobalApplication", "[onCreate]");

        //Stop executing if app is replacing
        if (killIfReplacing()) return;

        //Adjust configuration
        try {
            //Adjust parameters
            adjustToken = this.getString(R.string.adjust_token);                    // Adjust token

            // Only the exact string "1" selects sandbox. Any other value, including "", selects
            // production.
            boolean isDebug = this.getString(R.string.adjust_sandbox).equals("1");  //Enviroment (sandbox/production)

            adjustEnvironment = isDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;

            if (debugMode)
                Log.d("WSK:GlobalApplication", "Adjust parameters: token=" + adjustToken + " enviroment=" + adjustEnvironment);
        } catch (Exception e) {
            DebugLog.logError("WSK:GlobalApplication", "Problem getting resources for Adjust in {onCreate}!", e);
        }

        if (isAdjustSupported()) {

            //Create Adjust configuration
            AdjustConfig config = new AdjustConfig(this, adjustToken, adjustEnvironment, true);
            config.setLogLevel(debugMode ? LogLevel.VERBOSE : LogLevel.SUPRESS);
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    if (debugMode)
                        Log.d("WSK:GlobalApplication", "[onAttributionChanged] Attribution data: " + attribution.toString());

                    //Send broadcast event
                    Intent intent = new Intent("ADJUST_ATTRIBUTION");
                    // Null attribution fields are replaced with "{NULL}", so receivers always find
                    // a string under each of the seven keys.
                    intent.putExtra("trackerToken", attribution.trackerToken == null ? "{NULL}" : attribution.trackerToken);
                    intent.putExtra("trackerName", attribution.trackerName == null ? "{NULL}" : attribution.trackerName);
                    intent.putExtra("network", attribution.network == null ? "{NULL}" : attribution.network);
                    intent.putExtra("campaign", attribution.campaign == null ? "{NULL}" : attribution.campaign);
                    intent.putExtra("adgroup", attribution.adgroup == null ? "{NULL}" : attribution.adgroup);
                    intent.putExtra("creative", attribution.creative == null ? "{NULL}" : attribution.creative);
                    intent.putExtra("clickLabel", attribution.clickLabel == null ? "{NULL}" : attribution.clickLabel);

                    // Local broadcasts reach only receivers registered inside this app's process.
                    LocalBroadcastManager.getInstance(GlobalApplication.this.getBaseContext()).sendBroadcast(intent);
                }
            });

            //Activate Adjust
            try {
                // Starting Adjust is wrapped separately, so a failure here is logged and MyTracker
                // setup below still runs.
                Adjust.onCreate(config);
            } catch (Exception e) {
                DebugLog.logError("WSK:GlobalApplication", "Problem preparing Adjust in {onCreate}!", e);
            }
        } else {
            if (debugMode)
                Log.w("WSK:GlobalApplication", "Adjust not allowed for this SDK version! Ignoring Adjust setup...");
        }

        //MyTracker configuration
        try {
            //MyTracker parameters
            myTrackerKey = this.getString(R.string.mytracker_key);                   //MyTracker SDK key
            // This uses the same convention as the Adjust sandbox flag: only "1" enables
            // MyTracker.
            myTrackerEnabled = this.getString(R.string.mytracker_enabled).equals("1");  //MyTracker enabled flag
            if (debugMode)
                Log.d("WSK:GlobalApplication", "MyTracker parameters: key=" + myTrackerKey + " enabled=" + myTrackerEnabled);

            if (debugMode)
                Log.d("WSK:GlobalApplication", "MyTracker allowed to use: " + isMyTrackerSupported());    //Debug info
        } catch (Exception e) {
            DebugLog.logError("WSK:GlobalApplication", "Problem getting resources for MyTRacker in {onCreate}!", e);
        }

        //MyTracker initialization (only if allowed to use)
        if (isMyTrackerSupported()) {

            if (debugMode)
                Log.d("WSK:GlobalApplication", "[ML][MyTracker] Initializing MyTracker...");

            // The config, debug mode and attribution listener are all set before initTracker is
            // called at the end of this block.
            try {
                //MyTracker advanced setup
                MyTrackerConfig conf = MyTracker.getTrackerConfig();
                conf.setRegion(0);
                conf.setAutotrackingPurchaseEnabled(false);         //Disable auto purchase tracking
                conf.setBufferingPeriod(bufferingPeriod);           //Buffering period

                //Set debug mode
                MyTracker.setDebugMode(debugMode);

                //Set attribution listener
                MyTracker.setAttributionListener(new MyTracker.AttributionListener() {
                                                     @Override
                                                     public void onReceiveAttribution(MyTrackerAttribution attribution) {
                                                         //--> Handle attribution here.
                                                         String deeplink = attribution.getDeeplink();

                                                         if (debugMode)
                                                             Log.d("WSK:GlobalApplication", "[ML][MyTracker] {onReceiveAttribution} Attribution data: " + attribution.toString());

                                                         if (debugMode)
                                                             Log.d("WSK:GlobalApplication", "[ML][MyTracker] {onReceiveAttribution} deeplink=" + deeplink);

                                                         //Send broadcast message
                                                         Intent intent = new Intent("MYTRACKER_ATTRIBUTION");
                                                         // The deeplink is passed on exactly as returned,
                                                         // without the "{NULL}" substitution used for Adjust
                                                         // fields.
                                                         intent.putExtra("deeplink", deeplink);

                                                         //Send broadcast event
                                                         LocalBroadcastManager.getInstance(GlobalApplication.this.getBaseContext()).sendBroadcast(intent);
                                                     }
                                                 }
                );

                //Initialize tracker
                MyTracker.initTracker(myTrackerKey, this);
            } catch (Exception e) {
                DebugLog.logError("WSK:GlobalApplication", "Problem initializing MyTracker in {onCreate}!", e);
            }
        }
    }
}
