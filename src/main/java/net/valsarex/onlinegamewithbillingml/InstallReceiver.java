/*
 * Receives the install referrer broadcast and forwards it to Adjust's own referrer receiver. It
 * then URL-decodes the referrer string, takes utm_campaign, utm_source, utm_content, utm_term and
 * utm_medium from it, and sends them locally in an "INSTALL_RECEIVER" intent as channel, extra,
 * friend, url and source. Referrers whose campaign or source contains "appbrain" are reduced to a
 * fixed channel id plus an appbrain flag.
 */
package net.valsarex.onlinegamewithbillingml;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.AdjustReferrerReceiver;

import java.net.URLDecoder;

import shared.util.debug.DebugLog;

//Google Play install referrer receiver (also passes the intent to the Adjust receiver)
public class InstallReceiver extends BroadcastReceiver {
    /**
     * This is reset from DebugLog on every onReceive call.
     */
    protected boolean debugLogging = false;

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        DebugLog.setContext(context);            //Set context needed to retrieve resources in static module

        debugLogging = DebugLog.isDebugMode();            //Debug logging (if enabled)

        if (debugLogging) {
            Log.d("WSK:InstallReceiver", "[ML] {onReceive} Intent: " + receivedIntent.getPackage() + " / " + receivedIntent.getDataString());
        }

        if (debugLogging) {
            Log.d("WSK:InstallReceiver", "[ML] {onReceive} Calling: AdjustReferrerReceiver()");
        }

        //Call Adjust receiver (for Adjust)
        AdjustReferrerReceiver adjustReceiver = new AdjustReferrerReceiver();
        // Adjust gets the intent before the referrer check, so it also sees intents that carry no
        // referrer.
        adjustReceiver.onReceive(context, receivedIntent);

        //Prepare data for broadcast message
        Intent intent = new Intent("INSTALL_RECEIVER");

        //Check for referrer extra present
        if (!receivedIntent.hasExtra("referrer")) {
            if (debugLogging)
                Log.w("WSK:InstallReceiver", "[ML] {onReceive} WARNING: Extra (referrer) not exists!");
            // Without a referrer extra, no local broadcast is sent at all.
            return;
        }

        String referrer = receivedIntent.getStringExtra("referrer");             //Get referrer extended parameters

        //Check referrer is not null
        try {
            // Decoding comes before splitting, so encoded separators become real ones. For
            // example, "utm_campaign%3D12%26utm_source%3Dx" becomes
            // "utm_campaign=12&utm_source=x". Carriage returns, newlines and tabs are then
            // removed.
            referrer = (referrer == null) ? "" : URLDecoder.decode(referrer).replaceAll("[\\r\\n\\t]", "");
        } catch (IllegalArgumentException e) {
            //Not valid percent-encoding: keep the referrer as received
            referrer = referrer.replaceAll("[\\r\\n\\t]", "");
        }
        intent.putExtra("referrer", referrer);                //Save extended referrer

        //Write debug log
        if (debugLogging) Log.d("WSK:InstallReceiver", "Referrer=" + referrer);

        //Split referralLink rules into single rules
        String[] rules = referrer.split("&");

        //Define empty channel parameters
        String referrer_channel = null;
        String referrer_extra = null;
        String referrer_friend = null;
        String referrer_url = null;
        String referrer_source = null;

        //Process all rules to detect appbrain
        for (String rule : rules) {

            //Get parameter  name/value
            String[] ruleInf = rule.split("=");
            // split never returns null. A rule of just "=" yields an empty array and is skipped.
            if (ruleInf == null || ruleInf.length == 0) continue;

            //Get parameter name/value
            String paramName = ruleInf[0];
            // A rule without "=" gets an empty value. For "a=b=c" the value is "b" and the rest is
            // dropped.
            String paramValue = (ruleInf.length == 1) ? "" : ruleInf[1];

            //Process params...
            if (paramName.equals("utm_campaign")) {
                if (debugLogging)
                    Log.d("WSK:InstallReceiver", ">>> referrer_channel=" + paramValue);
                referrer_channel = paramValue;
            }
            if (paramName.equals("utm_source")) {
                if (debugLogging)
                    Log.d("WSK:InstallReceiver", ">>> referrer_extra=" + paramValue);
                referrer_extra = paramValue;
            }
            if (paramName.equals("utm_content")) {
                if (debugLogging)
                    Log.d("WSK:InstallReceiver", ">>> referrer_friend=" + paramValue);
                referrer_friend = paramValue;
            }
            if (paramName.equals("utm_term")) {
                if (debugLogging)
                    Log.d("WSK:InstallReceiver", ">>> referrer_url=" + paramValue);
                referrer_url = paramValue;
            }

            if (paramName.equals("utm_medium")) {
                if (debugLogging)
                    Log.d("WSK:InstallReceiver", ">>> referrer_source=" + paramValue);
                referrer_source = paramValue;
            }
        }

        //Check referrer channel is appbrain
        boolean isAppBrain = false;
        // This is a case-sensitive substring test. For example, "my_appbrain_1" matches but
        // "AppBrain" does not.
        if (referrer_channel != null && referrer_channel.contains("appbrain")) {
            if (debugLogging) Log.d("WSK:InstallReceiver", "(!) Appbrain channel!");
            isAppBrain = true;
        }
        if (referrer_extra != null && referrer_extra.contains("appbrain")) {
            if (debugLogging) {
                Log.d("WSK:InstallReceiver", "(!) Appbrain extra!");
            }
            isAppBrain = true;
        }

        //Process referrer by appbrain
        if (isAppBrain) {
            if (debugLogging) {
                Log.d("WSK:InstallReceiver", "[ML] {onReceive} Preparing referrer params for Appbrain installation...");
            }

            //Align appbrain channel id
            String channelId = context.getString(R.string.appbrain_channel);
            // An empty resource falls back to channel "216".
            if (channelId == null || channelId.equals("")) channelId = "216";
            if (debugLogging)
                Log.d("WSK:InstallReceiver", ">>> Appbrain channel=" + channelId);
            referrer_channel = channelId;

            //Clear channel parameters
            referrer_extra = null;
            referrer_friend = null;
            referrer_url = null;
            referrer_source = null;

            //Add 'Appbrain' flag
            intent.putExtra("appbrain", "1");
        }

        //Add channel parameters
        if (referrer_channel != null) intent.putExtra("channel", referrer_channel);
        if (referrer_extra != null) intent.putExtra("extra", referrer_extra);
        if (referrer_url != null) intent.putExtra("url", referrer_url);
        if (referrer_friend != null) intent.putExtra("friend", referrer_friend);
        if (referrer_source != null) intent.putExtra("source", referrer_source);

        //Send broadcast event
        if (debugLogging)
            Log.d("WSK:InstallReceiver", "[ML] {onReceive} Sending result intent...");
        // The result is true only if at least one registered receiver matched the intent.
        boolean result = LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        if (debugLogging) Log.d("WSK:InstallReceiver", "[ML] {onReceive} Send result = " + result);
    }
}
