/*
 * Static helpers that start the game activity through Robolectric as its launcher would and drive
 * the paused main looper. They press main-menu buttons by their text and feed WebView callbacks.
 * They then read back what the app did: preferences, the last loaded URL, its tracker's pending
 * events and logs. They keep no state of their own; everything they read comes from Robolectric's
 * shadows or the app.
 */
package net.valsarex.onlinegamewithbillingml;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

//Helpers of the tests: start the app as its users do and look at what it did
public class TestApp {
    /**
     * The default preferences file of the Robolectric application, which the tests both read and
     * seed with the app's keys.
     */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The package's launcher intent, as a home-screen tap sends. getLaunchIntentForPackage returns
     * null when no launcher activity is declared. A given deeplink becomes the intent's data.
     */
    public static Intent launch(String deeplink) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (deeplink != null) intent.setData(Uri.parse(deeplink));
        return intent;
    }

    /**
     * setup() runs create, start and resume and makes the activity visible. The idle after it runs
     * tasks posted meanwhile, while delayed tasks wait for idleFor.
     */
    public static ValsarexOnlineGameWithBillingMLActivity start(String deeplink) {
        ValsarexOnlineGameWithBillingMLActivity activity = Robolectric
                .buildActivity(ValsarexOnlineGameWithBillingMLActivity.class, launch(deeplink)).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs every task that is due now, without moving the clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward, running each task as its time comes, so idleFor(11)
     * fires anything scheduled within 11 s.
     */
    public static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    //Runs the main looper until the condition holds (background requests), at most 10 s
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // At most 200 checks, 50 ms apart, for 10 s in all. Real sleeps give background threads
        // time, and idle runs what they post. It returns without failing when time runs out, so
        // the caller must assert afterwards.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    //Clicks the main menu's button with that text
    public static void click(Activity activity, int textId) {
        // Every child is cast to Button, and each one whose text matches is clicked, so two equal
        // labels would both be clicked.
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.main_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (((Button) child).getText().toString().equals(activity.getString(textId))) child.performClick();
        }
        idle();
    }

    public static WebView web(Activity activity) {
        return (WebView) activity.findViewById(R.id.browser_webview);
    }

    /**
     * Null until the WebView has been asked to load a URL.
     */
    public static String lastUrl(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /**
     * Calls the client the activity installed, as a finished load would, since Robolectric's
     * WebView loads nothing itself.
     */
    public static void pageFinished(Activity activity, String url) {
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), url);
        idle();
    }

    //The app's events not delivered (no server runs in these tests)
    public static List<AnalyticsEvent> events(ValsarexOnlineGameWithBillingMLActivity activity, String type) {
        List<AnalyticsEvent> result = new ArrayList<AnalyticsEvent>();
        // Copies the matching events while holding the pending list's monitor, returning a
        // snapshot in queue order.
        synchronized (activity.eventTracker.pending) {
            for (AnalyticsEvent event : activity.eventTracker.pending) {
                if (event.type.equals(type)) result.add(event);
            }
        }
        return result;
    }

    public static String logs(String tag) {
        StringBuilder result = new StringBuilder();
        // Joins ShadowLog's messages for the tag, one per line, so tests can check them with
        // contains.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) result.append(item.msg).append('\n');
        return result.toString();
    }
}
