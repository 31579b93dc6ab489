/*
 * Queues analytics events and posts them in batches to the configured URL on one background
 * thread. Each post is a single JSON body holding app, key, a copy of the common fields and the
 * events array. init must run first: it sets the target, reloads the events that release saved
 * earlier into pending, then clears that saved copy. send delivers only once put has stored at
 * least one common field; until then events wait in pending for a later flush or send. release
 * writes still-unsent events back to preferences and shuts the executor down, so no flush should
 * follow it.
 */
package net.valsarex.onlinegamewithbillingml;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import net.valsarex.onlinegame.util.ApiRequest;

import shared.util.debug.DebugLog;

/**
 * Sends analytics events with the common fields to the event manager. Events wait in pending
 * until the common fields are set; unsent events are kept in preferences over release/init.
 */
public class EventTracker {
    /**
     * Every access here locks on the list itself, because deliver reads and removes on the
     * executor thread while send, init and release run on the caller's thread.
     */
    public final List<AnalyticsEvent> pending = new ArrayList<AnalyticsEvent>();

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Common fields. Each body gets a copy, and send checks their count to decide whether to
     * flush.
     */
    private final JSONObject params = new JSONObject();
    /**
     * One worker thread, so deliveries never overlap and each run sees the sent flags and removals
     * of the run before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String url = "";
    private String app = "";
    private String key = "";

    public EventTracker(Context context) {
        // The application context is kept so a long-lived tracker does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    //Sets the event manager and reads back the events kept by release()
    public void init(String url, String app, String key) {
        this.url = url;
        this.app = app;
        this.key = key;
        try {
            // A missing key reads as "[]", so a first run loads nothing. A malformed entry throws
            // and ends the loop: events before it stay, and the rest are lost because the key is
            // removed below anyway.
            JSONArray saved = new JSONArray(prefs.getString("event_tracker_pending", "[]"));
            synchronized (pending) {
                for (int i = 0; i < saved.length(); i++) pending.add(new AnalyticsEvent(saved.getJSONObject(i)));
            }
        } catch (Exception e) {
            DebugLog.logError("WSK:EventTracker", "Problem reading saved events!", e);
        }
        // Removed even after a read failure, so saved events are loaded by one init only.
        prefs.edit().remove("event_tracker_pending").apply();
    }

    //Sets a common field
    public void put(String name, String value) {
        try {
            synchronized (params) {
                // Null is stored as an empty string, so the field is still present and counts
                // toward the ready check in send.
                params.put(name, value == null ? "" : value);
            }
        } catch (Exception e) {
            DebugLog.logError("WSK:EventTracker", "Problem setting field " + name, e);
        }
    }

    public void send(AnalyticsEvent event) {
        synchronized (pending) {
            pending.add(event);
        }
        // Waits in pending until the common fields have been set
        boolean ready;
        synchronized (params) {
            // One field is enough. After put("platform", "android") the length is 1, and this
            // event goes out together with every earlier pending one.
            ready = params.length() > 0;
        }
        // Only queues the delivery, so send returns without waiting for the network.
        if (ready) flush();
    }

    //Delivers the pending events on a background thread
    public void flush() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        });
    }

    //Keeps the unsent events in preferences
    public void release() {
        JSONArray unsent = new JSONArray();
        synchronized (pending) {
            for (AnalyticsEvent event : pending) {
                // Events already flagged sent are left out, so release saves only what still needs
                // delivering.
                if (!event.sent) unsent.put(event.toJson());
            }
        }
        // apply writes asynchronously. init reads this key back and removes it.
        prefs.edit().putString("event_tracker_pending", unsent.toString()).apply();
        // A delivery already queued still runs, but the executor accepts no new tasks after this.
        executor.shutdown();
    }

    private void deliver() {
        // Holds the exact objects posted in this run. After success only these are flagged and
        // removed, so events that send adds during the post stay pending for the next run.
        List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>();
        try {
            JSONArray jEvents = new JSONArray();
            synchronized (pending) {
                for (AnalyticsEvent event : pending) {
                    if (event.sent) continue;
                    events.add(event);
                    jEvents.put(event.toJson());
                }
            }
            // No request when nothing is unsent, as when several queued flushes follow one that
            // already took everything.
            if (events.isEmpty()) return;

            JSONObject body = new JSONObject();
            body.put("app", app);
            body.put("key", key);
            synchronized (params) {
                // Copied through toString, so a later put cannot change the body while it is
                // posted and the lock is held only briefly.
                body.put("params", new JSONObject(params.toString()));
            }
            body.put("events", jEvents);

            String text = ApiRequest.post(url, "application/json; charset=UTF-8", body.toString());
            // A null reply counts as failure: the events stay in pending unflagged and go out
            // again with the next flush or send, or are saved by release.
            if (text == null) return;

            // Delivered events are marked and dropped
            synchronized (pending) {
                for (AnalyticsEvent event : events) event.sent = true;
                pending.removeAll(events);
            }
            if (DebugLog.isDebugMode()) Log.i("WSK:EventTracker", "Events delivered: " + events.size());

            JSONObject reply = new JSONObject(text);
            // Only a reply with a "feedback" key is forwarded. Every top-level string value,
            // including feedback itself, becomes an extra of the local broadcast; numbers and
            // nested objects are dropped.
            if (reply.has("feedback")) {
                Intent intent = new Intent("EVENT_MANAGER_FEEDBACK");
                for (Iterator<String> names = reply.keys(); names.hasNext(); ) {
                    String name = names.next();
                    Object value = reply.get(name);
                    if (value instanceof String) intent.putExtra(name, (String) value);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Every failure is only logged. If the reply text fails to parse, the events were
            // already removed as delivered and are not retried.
            DebugLog.logError("WSK:EventTracker", "Problem delivering events!", e);
        }
    }
}
