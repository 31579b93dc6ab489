// Stand-in for the Adjust SDK's install referrer receiver: logs the referrer it is handed.
// Not the real SDK.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs, whereas the real receiver passes the referrer on to the SDK.
        Log.i("Adjust", "referrer=" + intent.getStringExtra("referrer"));
    }
}
