/*
 * Tests of app start-up without a server. They cover the application's tracker set-up in debug
 * mode and the attribution listeners that re-send as local broadcasts. They also cover the install
 * referrer being decoded and split into channel fields, the choice of language and account from
 * the device locale, and the preferences screen. listen collects local broadcasts into received in
 * arrival order, which the index-based assertions rely on. sendReferrer sends the system referrer
 * broadcast and then idles.
 */
package net.valsarex.onlinegamewithbillingml;

import static net.valsarex.onlinegamewithbillingml.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.CheckBoxPreference;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerAttribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import shared.util.debug.DebugLog;

//Jobs 1, 2, 3 and 6: app set-up, install referrer, start screen and language, preferences
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Filled by the receivers that listen registers; an index equals the position in broadcast
     * order.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Registered with LocalBroadcastManager, so only in-process local broadcasts are caught,
        // never the global referrer broadcast itself.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void sendReferrer(String referrer) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        idle();
    }

    @Test
    public void applicationConfiguresTrackersWhoseListenersBroadcastAttribution() {
        // With the debug flag on, the tracker is set up for the sandbox environment.
        assertTrue(DebugLog.isDebugMode());
        assertEquals("standinadjusttoken", Adjust.config.appToken);
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, Adjust.config.environment);
        assertTrue(GlobalApplication.isMyTrackerSupported());
        assertFalse(MyTracker.getTrackerConfig().autotrackingPurchaseEnabled);

        listen("ADJUST_ATTRIBUTION", "MYTRACKER_ATTRIBUTION");
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.campaign = "123";
        Adjust.config.onAttributionChangedListener.onAttributionChanged(attribution);
        MyTracker.attributionListener.onReceiveAttribution(new MyTrackerAttribution("onlinegame://open?page=buy"));
        idle();

        assertEquals("123", received.get(0).getStringExtra("campaign"));
        // A missing network in the attribution arrives as the text "{NULL}" rather than as an
        // absent extra.
        assertEquals("{NULL}", received.get(0).getStringExtra("network"));
        assertEquals("onlinegame://open?page=buy", received.get(1).getStringExtra("deeplink"));
    }

    @Test
    public void installReferrerIsSplitIntoChannelFields() {
        listen("INSTALL_RECEIVER");
        // Decoded first, then split: campaign becomes channel, source becomes extra, term becomes
        // url, content becomes friend and medium becomes source.
        sendReferrer("utm_campaign%3D123%26utm_source%3Dfoo%26utm_term%3Dt%26utm_content%3Dc%26utm_medium%3Dm");
        sendReferrer("utm_campaign%3D77%26utm_source%3Dappbrain_ads");
        sendReferrer("utm_campaign%3DAppBrain");
        sendReferrer("utm_campaign=9&utm_source=100%");

        Intent plain = received.get(0);
        assertEquals("utm_campaign=123&utm_source=foo&utm_term=t&utm_content=c&utm_medium=m", plain.getStringExtra("referrer"));
        assertEquals("123", plain.getStringExtra("channel"));
        assertEquals("foo", plain.getStringExtra("extra"));
        assertEquals("t", plain.getStringExtra("url"));
        assertEquals("c", plain.getStringExtra("friend"));
        assertEquals("m", plain.getStringExtra("source"));
        assertFalse(plain.hasExtra("appbrain"));

        Intent appbrain = received.get(1);
        // An appbrain_ads source replaces the campaign with channel 216, adds appbrain "1" and
        // drops extra.
        assertEquals("216", appbrain.getStringExtra("channel"));
        assertEquals("1", appbrain.getStringExtra("appbrain"));
        assertFalse(appbrain.hasExtra("extra"));

        // A campaign alone passes through unchanged as the channel.
        assertEquals("AppBrain", received.get(2).getStringExtra("channel"));
        //Not valid percent-encoding: kept as received, still split and sent
        assertEquals("utm_campaign=9&utm_source=100%", received.get(3).getStringExtra("referrer"));
        assertEquals("100%", received.get(3).getStringExtra("extra"));
        // The tracker log receives the referrer still percent-encoded.
        assertTrue(logs("Adjust").contains("referrer=utm_campaign%3D123"));
    }

    @Test
    public void runningActivityPicksReferrerChannelAfterWaiting() {
        start(null);
        sendReferrer("utm_campaign%3D123%26utm_source%3Dfoo");
        // A running activity does not adopt the referrer at once; only after waiting does it store
        // channel, extra and method google.
        assertEquals("", prefs().getString("referrer_channel", ""));

        idleFor(10);
        assertEquals("123", prefs().getString("referrer_channel", ""));
        assertEquals("foo", prefs().getString("referrer_extra", ""));
        assertEquals("google", prefs().getString("referrer_method", ""));
    }

    @Test
    public void referrerWithInvalidChannelFallsBackToDefault() {
        start(null);
        // This campaign value is not accepted as a channel, so the default channel 100 and method
        // default are stored.
        sendReferrer("utm_campaign%3D0123%26utm_source%3Dfoo");
        idleFor(10);
        assertEquals("100", prefs().getString("referrer_channel", ""));
        assertEquals("default", prefs().getString("referrer_method", ""));
    }

    @Test
    @Config(qualifiers = "ru")
    public void startChoosesSystemLanguageWithItsOwnAccount() {
        // Accounts are kept per language under game_uid_lang_ plus the language code; this one
        // should be picked for ru.
        prefs().edit().putString("game_uid_lang_ru", "77").commit();
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);

        assertEquals("ru", prefs().getString("lang", ""));
        assertEquals("77", activity.getGameUserId());
        assertEquals("ru", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.browser_layout).getVisibility());
    }

    @Test
    @Config(qualifiers = "uk")
    public void aliasLanguageMapsToItsVersion() {
        start(null);
        // uk is an alias that resolves to the ru version.
        assertEquals("ru", prefs().getString("lang", ""));
    }

    @Test
    @Config(qualifiers = "ja")
    public void unknownLanguageUsesDefault() {
        start(null);
        assertEquals("en", prefs().getString("lang", ""));
    }

    @Test
    @Config(qualifiers = "ru")
    public void oldSingleLanguageAccountKeepsDefaultLanguage() {
        // An account stored under the plain game_uid key keeps the language at en, and its id is
        // not used, so the user id reads "0".
        prefs().edit().putString("game_uid", "42").commit();
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        assertEquals("en", prefs().getString("lang", ""));
        assertEquals("0", activity.getGameUserId());
    }

    @Test
    public void preferencesOpenInGameLanguageWithPushSwitch() {
        ValsarexOnlineGameWithBillingMLActivity activity = start(null);
        // The language is changed after start, and the preferences screen must open in it and set
        // the default Locale.
        prefs().edit().putString("lang", "de").commit();
        click(activity, R.string.menu_preferences);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesML.class.getName(), intent.getComponent().getClassName());
        PreferencesML preferences = Robolectric.buildActivity(PreferencesML.class, intent).setup().get();
        assertEquals("Preferences", preferences.getTitle().toString());
        assertEquals(new Locale("de"), Locale.getDefault());
        CheckBoxPreference push = (CheckBoxPreference) preferences.findPreference("push");
        // The push switch is checked here without any earlier change.
        assertTrue(push.isChecked());
    }
}
