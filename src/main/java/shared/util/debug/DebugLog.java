/*
 * Keeps one static context, set by setContext, which isDebugMode uses to read the debug_mode
 * string resource; logError forwards straight to Android's error log.
 */
package shared.util.debug;

import android.content.Context;
import android.util.Log;

import net.valsarex.onlinegamewithbillingml.R;

//Debug flag from resources and error logging for static modules
public class DebugLog {
    private static Context context = null;

    //Set context needed to retrieve resources
    public static void setContext(Context newContext) {
        context = newContext;
    }

    //Returns true when the resource flag "debug_mode" is "1"
    public static boolean isDebugMode() {
        try {
            // Before setContext is called, or when the resource cannot be read, the answer is
            // false rather than an exception.
            return context != null && context.getString(R.string.debug_mode).equals("1");
        } catch (Exception e) {
            return false;
        }
    }

    public static void logError(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
