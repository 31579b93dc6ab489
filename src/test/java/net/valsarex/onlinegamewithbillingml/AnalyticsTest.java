/*
 * Tests EventTracker, and the activity's use of it, against StubServer on port 8765, which records
 * each posted event body in deliveries. They check that events wait for common fields, that an
 * event unsent when the activity is destroyed arrives after the next start, and that a feedback
 * reply updates stored preferences. They also check that the advertising id and the install
 * referrer end up in the common fields. deliveries(n) polls until n bodies have arrived, and
 * params(i) reads the common fields of body i.
 */
package net.valsarex.onlinegamewithbillingml;

import static net.valsarex.onlinegamewithbillingml.TestApp.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

//Jobs 8, 19 and 20: delivery to the event-manager stand-in, its feedback, the advertising id
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(8765);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Callable<Boolean> deliveries(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.deliveries().size() >= count;
            }
        };
    }

    private JSONObject params(int delivery) throws Exception {
        return server.deliveries().get(delivery).getJSONObject("params");
    }

    @Test
    public void eventsWaitUntilCommonFieldsAreSet() throws Exception {
        // A bare tracker: init has been called, but no common field is set yet.
        EventTracker tracker = new EventTracker(RuntimeEnvironment.getApplication());
        tracker.init("http://127.0.0.1:8765/events", "onlinegame", "key");
        tracker.send(new AnalyticsEvent("early"));
        // Gives the executor time to act. Nothing may arrive, because params is empty and send did
        // not flush.
        Thread.sleep(300);
        assertEquals(0, server.deliveries().size());

        tracker.put("platform", "android");
        // put alone does not deliver; the explicit flush sends "early" as the first body.
        tracker.flush();
        waitUntil(deliveries(1));
        // Fields now exist, so this send posts "late" on its own as a second body.
        tracker.send(new AnalyticsEvent("late"));
        waitUntil(deliveries(2));

        assertEquals("early", server.deliveries().get(0).getJSONArray("events").getJSONObject(0).getString("type"));
        assertEquals("android", params(0).getString("platform"));
        assertEquals("late", server.deliveries().get(1).getJSONArray("events").getJSONObject(0).getString("type"));
        // Both delivered events were removed from pending.
        assertEquals(0, tracker.pending.size());
    }

    @Test
    public void undeliveredEventIsSentAfterRestartWithCommonFields() throws Exception {
        // With the server down, the deeplink event from the first launch cannot be delivered. It
        // has to survive destroy and reach the restarted server after the second start.
        server.stop();
        ActivityController<ValsarexOnlineGameWithBillingMLActivity> first = Robolectric
                .buildActivity(ValsarexOnlineGameWithBillingMLActivity.class, launch("onlinegame://open?page=nowhere")).setup();
        Thread.sleep(300);
        first.pause().stop().destroy();

        server = StubServer.start(8765);
        start(null);
        waitUntil(deliveries(1));

        JSONObject body = server.deliveries().get(0);
        assertEquals("onlinegame", body.getString("app"));
        assertEquals("deeplink", body.getJSONArray("events").getJSONObject(0).getString("type"));
        assertEquals("android", params(0).getString("platform"));
        assertEquals("EN", params(0).getString("lang"));
        assertEquals(prefs().getString("guid", ""), params(0).getString("guid"));
        // Channel 100 is what the game sends when no referrer has been chosen.
        assertEquals("100", params(0).getString("referrer_channel"));
    }

    @Test
    public void feedbackIsSavedResetsReferrerAndSetsRateLimit() throws Exception {
        // Queued reply for the first delivery. Only "a":"x" is kept as saved feedback; the
        // referrer fields and the limit go to their own preferences, and the limit is stored as an
        // int.
        server.queueFeedback("{\"feedback\":\"a\",\"a\":\"x\",\"process\":\"reset\",\"referrer_channel\":\"555\","
                + "\"referrer_extra\":\"e\",\"rate_requests_limit\":\"3\"}");
        ValsarexOnlineGameWithBillingMLActivity activity = start("onlinegame://open?page=nowhere");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs().contains("feedback");
            }
        });

        assertEquals("{\"a\":\"x\"}", prefs().getString("feedback", ""));
        assertEquals("555", prefs().getString("referrer_channel", ""));
        assertEquals("e", prefs().getString("referrer_extra", ""));
        assertEquals(3, prefs().getInt("rate_requests_limit", 0));

        // A later event carries the channel taken from the feedback, not the earlier one.
        click(activity, R.string.menu_more);
        waitUntil(deliveries(2));
        assertEquals("555", params(1).getString("referrer_channel"));
    }

    @Test
    public void advertisingIdAndChosenReferrerGoIntoCommonFields() throws Exception {
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        // The referrer arrives percent-encoded, as in AppTest.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_campaign%3D123%26utm_source%3Dfoo"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !prefs().getString("ad_id", "").equals("");
            }
        });
        // Waiting lets the running activity adopt the referrer before the event is sent.
        idleFor(10);
        click(activity, R.string.menu_more);
        waitUntil(deliveries(1));

        // The id that the advertising library returns must be the one stored as ad_id and sent as
        // adid.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId();
        assertEquals(id, prefs().getString("ad_id", ""));
        assertEquals(id, params(0).getString("adid"));
        assertEquals("123", params(0).getString("referrer_channel"));
        assertEquals("foo", params(0).getString("referrer_extra"));
        assertEquals("google", params(0).getString("referrer_method"));
    }
}
