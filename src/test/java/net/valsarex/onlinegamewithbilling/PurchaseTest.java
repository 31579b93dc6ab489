/*
 * Robolectric tests that run the game activity against a local StubServer on port 8765 and drive
 * the buy flow. The flow covers the buy button's dialog, the user lookup that carries the site
 * session cookie, the purchase screen started for a result, the result codes handed back to the
 * game and the purchase log posted to the server. Before each test the server gets user settings
 * with sale and personal promo texts and URLs plus the old and log flags, the activity starts and
 * play is clicked. After each test payments are switched off and the server stops, so the port is
 * free for the next test.
 */
package net.valsarex.onlinegamewithbilling;

import static net.valsarex.onlinegamewithbillingml.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.StoreBilling;

import java.util.concurrent.Callable;

import net.valsarex.onlinegamewithbillingml.ValsarexOnlineGameWithBillingMLActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

//Jobs 15 to 18 and 22: purchase start, the purchase screen, its results, the purchase log, support
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Base game page on the local server; the page URLs asserted below are built from it.
     */
    private static final String GAME = "http://127.0.0.1:8765/game/";
    private StubServer server;
    private ValsarexOnlineGameWithBillingMLActivity activity;

    @Before
    public void startServerAndGame() throws Exception {
        server = StubServer.start(8765);
        // These settings feed the purchase intent's extras. The action text is served with a
        // trailing period, and the tests expect it without one.
        server.setUserSettings("{\"action_text\":\"Sale.\",\"action_url\":\"" + GAME + "sale\",\"personal_promo_text\":\"For you\","
                + "\"personal_promo_url\":\"" + GAME + "personal\",\"old\":\"1\",\"log\":\"1\"}");
        activity = start(null);
        // Lets start-up work finish before the play menu item is clicked.
        idleFor(10);
        click(activity, net.valsarex.onlinegamewithbillingml.R.string.menu_play);
    }

    @After
    public void stopServer() {
        StoreBilling.setPaymentsEnabled(false);
        server.stop();
    }

    private String withParams(String url) {
        // Mirrors the query the game appends to its pages: language EN, channel 100 and the stored
        // guid, which falls back to empty.
        return url + "?lang=EN&channel=100&guid=" + prefs().getString("guid", "");
    }

    private void buy() {
        activity.findViewById(R.id.browser_button_buy).performClick();
        // Item 0 of the buy dialog is the in-app purchase. Item 1, used in the second test, opens
        // an exchange page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
    }

    //Buy with a session on the site: the purchase screen's intent
    private Intent buyWithSession() throws Exception {
        // With this cookie the game can identify the user; the first test checks that the server
        // received "abc" as the session.
        CookieManager.getInstance().setCookie("http://127.0.0.1:8765/", "PHPSESSID=abc");
        buy();
        // Polled because the user lookup runs asynchronously before the purchase screen is
        // started.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        // get, unlike peek, removes the started intent, so each later call to buyWithSession waits
        // for a new one.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private Intent resultOf(Activity screen) {
        // The result intent is only final once the screen is finishing.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultIntent();
    }

    private String lastDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void buyIdentifiesUserAndStartsPurchaseScreen() throws Exception {
        Intent intent = buyWithSession();

        assertEquals("abc", server.requests("user").get(0).get("session"));
        assertEquals(ValsarexOnlineGamePurchaseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("gems_100,gems_550,gems_1200", intent.getStringExtra("items"));
        // The extra joins fixed parts with ## and |, then ends in a 14-digit stamp and a number
        // that may be negative.
        assertTrue(intent.getStringExtra("extra"), intent.getStringExtra("extra").matches("1001##100##organic\\|en\\|\\d{14}-?\\d+"));
        assertEquals("Sale", intent.getStringExtra("action_text"));
        assertEquals("For you", intent.getStringExtra("personal_text"));
        assertEquals("0", intent.getStringExtra("other_disabled"));
        assertTrue(intent.getBooleanExtra("log_enabled", false));
        // The personal promo text is also saved as current_action.
        assertEquals("For you", prefs().getString("current_action", ""));
    }

    @Test
    public void buyWithoutSessionOrNetworkOrBillingAndOtherMethods() {
        buy();
        // Without the session cookie the buy fails with a purchase_failed dialog, and the browser
        // stays on the game page.
        assertEquals(activity.getString(R.string.purchase_failed), lastDialogMessage());
        assertEquals(GAME, lastUrl(activity));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the next buy report no_network instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        buy();
        assertEquals(activity.getString(R.string.no_network), lastDialogMessage());

        activity.findViewById(R.id.browser_button_buy).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(lastUrl(activity).startsWith("http://127.0.0.1:8765/exchange1?t="));

        // With billing off for an old user, startPurchase goes straight to the wallet page and
        // never asks the server for the user.
        activity.billingEnabled = false;
        activity.oldUser = true;
        activity.startPurchase();
        assertEquals(withParams(GAME + "wallet"), lastUrl(activity));
        assertEquals(0, server.requests("user").size());
    }

    @Test
    public void purchaseScreenShowsItemsAnswersUnpaidAndBackFallsBackWithLog() throws Exception {
        Intent intent = buyWithSession();
        // Built from the captured intent, so the screen sees exactly the extras the game sent.
        ValsarexOnlineGamePurchaseActivity screen = Robolectric.buildActivity(ValsarexOnlineGamePurchaseActivity.class, intent).setup().get();

        LinearLayout items = (LinearLayout) screen.findViewById(R.id.purchase_items);
        assertEquals(3, items.getChildCount());
        // Each button shows the product name and the price that the billing layer reports.
        assertEquals("gems 100 - $0.99", ((Button) items.getChildAt(0)).getText().toString());
        assertEquals("Sale", ((TextView) screen.findViewById(R.id.purchase_action_text)).getText().toString());
        assertEquals("For you", ((TextView) screen.findViewById(R.id.purchase_personal_text)).getText().toString());

        // The click alone does not end the screen here, because the payment is not completed.
        items.getChildAt(0).performClick();
        idle();
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        // Back cancels, and the result carries the screen's log, which includes the earlier
        // cancelled click.
        Intent result = resultOf(screen);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(result.getStringExtra("log").contains("Purchase cancelled: gems_100"));

        // Handing the cancelled result to the game posts the log with package name and referrer
        // channel, then falls back to the wallet page.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, result);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests("log").size() > 0;
            }
        });
        assertEquals(withParams(GAME + "wallet"), lastUrl(activity));
        assertEquals("net.valsarex.onlinegamewithbillingml", server.requests("log").get(0).get("package_name"));
        assertEquals("100", server.requests("log").get(0).get("referrer_channel"));
        assertTrue(server.requests("log").get(0).get("log").contains("Back pressed"));
    }

    @Test
    public void paidPurchaseIsConfirmedByServerAndReported() throws Exception {
        Intent intent = buyWithSession();
        // With payments on, clicking the second item, gems_550, completes and finishes the screen.
        StoreBilling.setPaymentsEnabled(true);
        final ValsarexOnlineGamePurchaseActivity screen = Robolectric.buildActivity(ValsarexOnlineGamePurchaseActivity.class, intent).setup().get();
        ((LinearLayout) screen.findViewById(R.id.purchase_items)).getChildAt(1).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        Intent result = resultOf(screen);
        // The paid result carries the order id, the server price and the purchase JSON, and the
        // server saw the product id.
        assertEquals(10000, shadowOf(screen).getResultCode());
        Bundle extra = result.getBundleExtra("extra");
        assertEquals("gems_550-1", extra.getString("order_id"));
        assertEquals("0.99", extra.getString("server_price"));
        assertTrue(result.getStringExtra("purchase").contains("\"productId\":\"gems_550\""));
        assertEquals("gems_550", server.requests("purchase").get(0).get("product_id"));

        // Given this code, the game posts a purchase event with the order id, logs revenue to the
        // tracker and opens the order page.
        shadowOf(activity).receiveResult(intent, 10000, result);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return server.deliveries().toString().contains("\"type\":\"purchase\"");
            }
        });
        assertTrue(server.deliveries().toString().contains("\"purchase_order_id\":\"gems_550-1\""));
        assertTrue(logs("Adjust").contains("trackEvent token=buytok revenue=0.99 USD orderId=gems_550-1"));
        assertEquals("http://127.0.0.1:8765/order?id=gems_550-1&lang=EN&channel=100&guid=" + prefs().getString("guid", ""), lastUrl(activity));
    }

    @Test
    public void purchaseResultsOpenPromoPagesWarningAndSupportMail() throws Exception {
        Intent intent = buyWithSession();
        // Each code leads somewhere different: 10002 the sale page, 10007 the personal page, 10003
        // a warning dialog plus the wallet, and 10006 a dialog whose positive button opens a mail
        // chooser.
        shadowOf(activity).receiveResult(intent, 10002, new Intent());
        assertEquals(withParams(GAME + "sale"), lastUrl(activity));

        // A fresh buy is needed for each code because buyWithSession consumes the started intent.
        shadowOf(activity).receiveResult(buyWithSession(), 10007, new Intent());
        assertEquals(withParams(GAME + "personal"), lastUrl(activity));

        shadowOf(activity).receiveResult(buyWithSession(), 10003, new Intent());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.purchase_warning_title), shadowOf(warning).getTitle().toString());
        assertEquals(withParams(GAME + "wallet"), lastUrl(activity));

        shadowOf(activity).receiveResult(buyWithSession(), 10006, new Intent());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Subject and body carry the package, platform, guid, app version and language for
        // support.
        assertEquals("Online Game support (0@net.valsarex.onlinegamewithbillingml)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Platform: Android") && text.contains("GUID: " + prefs().getString("guid", ""))
                && text.contains("App version: 1.0 (1)") && text.contains("Lang: en"));
    }

    @Test
    public void purchaseLogIsRetriedAfterAMinuteWithoutNetwork() throws Exception {
        Intent intent = buyWithSession();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no network the log is held back. The test waits until logSending clears and checks
        // that nothing reached the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("log", "step one"));
        idle();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activity.logSending;
            }
        });
        assertEquals(0, server.requests("log").size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // After the network is restored and a minute of clock time has passed, the game retries
        // and posts the same log text.
        idleFor(60);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests("log").size() > 0;
            }
        });
        assertEquals("step one", server.requests("log").get(0).get("log"));
    }
}
