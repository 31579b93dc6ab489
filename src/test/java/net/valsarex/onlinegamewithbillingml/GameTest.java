/*
 * Robolectric tests that start the game activity through TestApp and act as a user would: menu
 * clicks, dialog choices, JavaScript calls, page-finished and error callbacks, SDK listener calls
 * and referrer broadcasts. They then check the default preferences, the WebView's last loaded URL,
 * the tracker's pending events and the stub SDKs' logs. Delayed work in the app only runs when a
 * test advances the paused main looper with idle or idleFor, so the seconds passed there decide
 * what has fired. Only the last test starts StubServer, on the port in GAME, and it must stop it
 * in finally.
 */
package net.valsarex.onlinegamewithbillingml;

import static net.valsarex.onlinegamewithbillingml.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerAttribution;

import java.util.concurrent.Callable;

import net.valsarex.onlinegame.ValsarexOnlineGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

//Jobs 4, 5, 7, 9 to 14 and 21: the game screen, with no event-manager server (events stay pending) but for the action's purchase
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Expected base of the game's pages. The tests assert that the app loads from this loopback
     * host, and the one test that needs a reply starts StubServer on its port 8765.
     */
    private static final String GAME = "http://127.0.0.1:8765/game/";

    /**
     * Builds an expected URL with the app's query parameters. The guid is read at the moment of
     * the call, so call this after the activity has stored one. Example: withParams(GAME, "EN",
     * "100") gives GAME + "?lang=EN&channel=100&guid=" followed by the stored guid, or nothing
     * after "guid=" when none is stored.
     */
    private static String withParams(String url, String lang, String channel) {
        return url + "?lang=" + lang + "&channel=" + channel + "&guid=" + prefs().getString("guid", "");
    }

    /**
     * Returns the object the activity registered under the name "AndroidApp", so a test can call
     * its methods as the page's script would, with no page loaded. The cast fails if another type
     * was registered.
     */
    private static ValsarexOnlineGameActivity.JsInterface js(ValsarexOnlineGameWithBillingMLActivity activity) {
        return (ValsarexOnlineGameActivity.JsInterface) shadowOf(web(activity)).getJavascriptInterface("AndroidApp");
    }

    /**
     * Presses the positive button of the newest dialog, then idles so the work its click posts
     * runs before the next assertion.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The first Play loads the start URL and queues one install event. The second Play must not
     * add another, so registration happens once, not once per Play.
     */
    @Test
    public void playOpensStartUrlAndRegistersInstallation() {
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        click(activity, R.string.menu_play);

        // With no referrer chosen yet, the tests expect lang EN and channel 100.
        assertEquals(withParams(GAME, "EN", "100"), lastUrl(activity));
        assertTrue(prefs().getLong("app_install_registered", 0) > 0);
        assertEquals(1, events(activity, "install").size());
        assertTrue(logs("MyTracker").contains("trackEvent install"));

        click(activity, R.string.menu_play);
        assertEquals(1, events(activity, "install").size());
    }

    /**
     * The "es" qualifier makes the system language Spanish, which the tests expect the app to
     * offer as a separate store version.
     */
    @Test
    @Config(qualifiers = "es")
    public void playOffersExternalVersionOfSystemLanguage() {
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        click(activity, R.string.menu_play);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ml_external_version_title), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Español"));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Spanish version"));
        // Confirming the offer opens the store page of the net.valsarex.onlinegame.es package.
        confirm();
        assertEquals(Uri.parse("market://details?id=net.valsarex.onlinegame.es"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void languageDialogSwitchesInternalVersionAndRecreates() {
        // Stores a user id for ru beforehand, so after the switch the recreated activity must
        // return it from getGameUserId.
        prefs().edit().putString("game_uid_lang_ru", "77").commit();
        // Built through a controller because recreating replaces the activity. controller.get()
        // then returns the new one, which assertNotSame checks.
        ActivityController<ValsarexOnlineGameWithBillingMLActivity> controller = Robolectric
                .buildActivity(ValsarexOnlineGameWithBillingMLActivity.class, launch(null)).setup();
        ValsarexOnlineGameWithBillingMLActivity activity = controller.get();
        click(activity, R.string.menu_language);

        // Item 1 of the language list, which the assertions show is Russian. The choice takes
        // effect only after confirm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirm();

        assertEquals("ru", prefs().getString("lang", ""));
        // The push language is kept upper-case, unlike the lower-case lang.
        assertEquals("RU", prefs().getString("push_language", ""));
        assertEquals("77", controller.get().getGameUserId());
        assertNotSame(activity, controller.get());
    }

    @Test
    public void languageDialogLeadsToStorePageOfExternalVersion() {
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        click(activity, R.string.menu_language);
        // Item 4 is a language offered as an external version. lang stays en, and confirming opens
        // the Spanish package's store page instead.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        confirm();

        assertEquals("en", prefs().getString("lang", ""));
        assertEquals(Uri.parse("market://details?id=net.valsarex.onlinegame.es"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void adjustAttributionIsReportedAndFixedThenChosenOnTimeout() {
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.campaign = "summer";
        // Calls the listener the app handed to Adjust.onCreate, as the SDK would when an
        // attribution arrives.
        Adjust.config.onAttributionChangedListener.onAttributionChanged(attribution);
        idle();

        String data = events(activity, "adjust").get(0).params.getString("adjust");
        // The attribution is reported at once, marked FIXED and WAIT=true, but no channel is
        // chosen yet.
        assertTrue(data, data.contains("campaign=summer") && data.endsWith(";FIXED;WAIT=true"));
        assertEquals("", prefs().getString("referrer_channel", ""));

        // After 10 s with no Play referrer, the Adjust data is chosen: campaign summer yields
        // channel 100, source -.summer and method adjust.
        idleFor(10);
        assertEquals("100", prefs().getString("referrer_channel", ""));
        assertEquals("-.summer", prefs().getString("referrer_source", ""));
        assertEquals("adjust", prefs().getString("referrer_method", ""));
    }

    @Test
    public void bothReferrerSourcesChooseAtOnceGoogleFirst() {
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.campaign = "321";
        attribution.network = "net";
        Adjust.config.onAttributionChangedListener.onAttributionChanged(attribution);
        // The referrer is URL-encoded utm_campaign=555. Arriving in the same idle as the Adjust
        // attribution, the Google referrer is chosen at once, with no wait.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_campaign%3D555"));
        idle();

        assertEquals("555", prefs().getString("referrer_channel", ""));
        assertEquals("google", prefs().getString("referrer_method", ""));

        // A second attribution after the choice is only reported, as its IGNORED;EXISTS suffix
        // shows. Index 1 is this second adjust event.
        Adjust.config.onAttributionChangedListener.onAttributionChanged(attribution);
        idle();
        assertTrue(events(activity, "adjust").get(1).params.getString("adjust").endsWith(";IGNORED;EXISTS;WAIT=true"));
    }

    @Test
    public void deeplinkOpensKnownPageOnceBrowserIsReady() {
        // The launch deeplink is reported from onCreate, but 11 s of idling loads nothing because
        // the browser has not been opened.
        ValsarexOnlineGameWithBillingMLActivity activity = start("onlinegame://open?page=profile");
        assertEquals("profile", events(activity, "deeplink").get(0).params.getString("page"));
        assertEquals("onCreate", events(activity, "deeplink").get(0).params.getString("source"));
        idleFor(11);
        assertNull(lastUrl(activity));

        // Play plus a finished start page make the browser ready. The held profile page then loads
        // within 1 s, under /game/ with the usual parameters.
        click(activity, R.string.menu_play);
        pageFinished(activity, GAME);
        idleFor(1);
        assertEquals(withParams("http://127.0.0.1:8765/game/profile", "EN", "100"), lastUrl(activity));
    }

    @Test
    public void unknownDeeplinkPageIsReportedOnly() {
        ActivityController<ValsarexOnlineGameWithBillingMLActivity> controller = Robolectric
                .buildActivity(ValsarexOnlineGameWithBillingMLActivity.class, launch(null)).setup();
        ValsarexOnlineGameWithBillingMLActivity activity = controller.get();
        click(activity, R.string.menu_play);
        pageFinished(activity, GAME);
        // controller.newIntent delivers the link through onNewIntent to an open browser. The
        // unknown page is reported with that source, and the game page stays loaded.
        controller.newIntent(launch("onlinegame://open?page=nowhere"));
        idleFor(11);

        assertEquals("onNewIntent", events(activity, "deeplink").get(0).params.getString("source"));
        assertEquals(withParams(GAME, "EN", "100"), lastUrl(activity));
    }

    @Test
    public void myTrackerDeeplinkOpensItsPage() {
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        // A deeplink from MyTracker attribution arrives before Play and is held. Its page about
        // resolves to /about, outside /game/.
        MyTracker.attributionListener.onReceiveAttribution(new MyTrackerAttribution("onlinegame://open?page=about"));
        click(activity, R.string.menu_play);
        pageFinished(activity, GAME);
        idleFor(11);

        assertEquals("attribution", events(activity, "deeplink").get(0).params.getString("source"));
        assertEquals(withParams("http://127.0.0.1:8765/about", "EN", "100"), lastUrl(activity));
    }

    @Test
    public void jsEventsFromGamePage() {
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        click(activity, R.string.menu_play);
        // These calls go straight into the JavaScript interface. The second user event's level 3
        // leaves last_level at 5, and repeated training and register calls queue one event each.
        js(activity).event("user", "{\"user\":\"77\",\"level\":5}");
        js(activity).event("user", "{\"level\":3}");
        js(activity).event("training", "{}");
        js(activity).event("training", "{}");
        js(activity).event("register", "{}");
        js(activity).event("register", "{}");
        js(activity).event("rate", "{\"stars\":\"4\"}");
        js(activity).event("purchase", "{}");
        idle();

        assertEquals(5, prefs().getInt("last_level", 0));
        assertTrue(logs("Adjust").contains("trackEvent token=lvl5tok"));
        assertTrue(logs("MyTracker").contains("trackLevelEvent 5"));
        assertEquals(1, events(activity, "training").size());
        assertEquals(1, events(activity, "reg").size());
        assertTrue(prefs().getLong("app_user_register", 0) > 0);
        assertTrue(logs("Adjust").contains("trackEvent token=regtok"));
        // MyTracker gets the language code followed by the user id, which is 0 here because no uid
        // cookie is set.
        assertTrue(logs("MyTracker").contains("trackRegistrationEvent en0"));
        assertEquals("4", events(activity, "rate").get(0).params.getString("stars"));
        // The purchase event opens the payment method dialog.
        assertEquals(activity.getString(R.string.select_method_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void installationIsRegisteredAfter50SecondsOnFirstRunOnly() {
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        // The referrer arrives before the delayed registration. After 51 s the install event
        // carries it decoded, and channel 555 is chosen.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_campaign%3D555"));
        idleFor(51);
        assertEquals("utm_campaign=555", events(activity, "install").get(0).params.getString("referrer"));
        assertEquals("555", prefs().getString("referrer_channel", ""));

        // Removing only the timestamp lets a new activity write it again after 51 s, yet that
        // activity queues no install event.
        prefs().edit().remove("app_install_registered").commit();
        ValsarexOnlineGameWithBillingMLActivity next = start(null);
        idleFor(51);
        assertTrue(prefs().getLong("app_install_registered", 0) > 0);
        assertEquals(0, events(next, "install").size());
    }

    @Test
    public void finishedPagesSaveUserAndCountDailyVisit() {
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        click(activity, R.string.menu_play);
        // Without cookies the user id is stored as "0", and no daily visit is counted.
        pageFinished(activity, GAME);
        assertEquals("0", prefs().getString("current_uid", ""));
        assertEquals(0, events(activity, "visit").size());

        // On the next finished pages, the uid and PHPSESSID cookies are stored into current_uid,
        // current_sid and the per-language key game_uid_lang_en.
        CookieManager.getInstance().setCookie("http://127.0.0.1:8765/", "PHPSESSID=abc");
        CookieManager.getInstance().setCookie("http://127.0.0.1:8765/", "uid=555");
        pageFinished(activity, GAME);
        pageFinished(activity, GAME + "profile");

        assertEquals("555", prefs().getString("current_uid", ""));
        assertEquals("abc", prefs().getString("current_sid", ""));
        assertEquals("onlinegame", prefs().getString("current_pid", ""));
        assertEquals("555", prefs().getString("game_uid_lang_en", ""));
        // Two finished pages on the same day count a single visit.
        assertEquals(1, events(activity, "visit").size());
        assertTrue(logs("MyTracker").contains("trackLoginEvent en555"));
    }

    @Test
    public void browserErrorsAreReportedUpToTwenty() {
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        click(activity, R.string.menu_play);
        pageFinished(activity, GAME);
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. Twenty-one identical errors go straight to the
        // client, and only the first 20 become events.
        for (int i = 0; i < 21; i++) client.onReceivedError(web(activity), -2, "host lookup", GAME + "x");

        assertEquals(20, events(activity, "error").size());
        AnalyticsEvent first = events(activity, "error").get(0);
        // Each description is numbered by occurrence. History lists the finished pages, each
        // followed by a semicolon; here that is only GAME.
        assertEquals("host lookup (#1)", first.params.getString("description"));
        assertEquals(GAME + ";", first.params.getString("history"));
        assertEquals("-2", first.params.getString("error_code"));
    }

    @Test
    public void moreGamesAboutAndActionsPage() throws Exception {
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        click(activity, R.string.menu_more);
        // More games opens moregames and queues one event.
        assertEquals(withParams("http://127.0.0.1:8765/moregames", "EN", "100"), lastUrl(activity));
        assertEquals(1, events(activity, "moregames").size());

        // Marks a page finished, then uses the browser's menu button to get back to the main menu
        // for About.
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), GAME);
        activity.findViewById(R.id.browser_button_menu).performClick();
        click(activity, R.string.menu_about);
        assertEquals(withParams("http://127.0.0.1:8765/about", "EN", "100"), lastUrl(activity));

        //The action that the server's user reply gives is saved when Buy starts the purchase screen
        StubServer server = StubServer.start(8765);
        try {
            // StubServer copies these settings into its user reply as action_text and action_url.
            // It answers the user action only when a session is sent, hence the PHPSESSID cookie.
            server.setUserSettings("{\"action_text\":\"Sale\",\"action_url\":\"" + GAME + "action\"}");
            CookieManager.getInstance().setCookie("http://127.0.0.1:8765/", "PHPSESSID=abc");
            // Eleven seconds of idling runs the app's delayed work, which the test expects to
            // request the user from the server.
            idleFor(11);
            activity.findViewById(R.id.browser_button_buy).performClick();
            // Item 0 of the payment methods. The purchase screen starts after a request on a
            // background thread, so waitUntil polls with real sleeps rather than only moving the
            // clock.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(activity).peekNextStartedActivityForResult() != null;
                }
            });
        } finally {
            // Stopping in finally frees port 8765 even when a click or waitUntil throws.
            server.stop();
        }
        // Cancels the purchase screen. The action URL must already be saved by now, since the
        // server is gone.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The action page link is served from the saved action_url, with the usual parameters.
        activity.onNewIntent(launch("onlinegame://open?page=action"));
        idleFor(1);
        assertEquals(withParams(GAME + "action", "EN", "100"), lastUrl(activity));
    }
}
