/*
 * Runs the game app's main screen: a native menu that hands off to a WebView, which loads the game
 * site with language, channel and GUID appended. onCreate reads the version, configuration strings
 * and saved referrer fields, and creates the GUID on the first run. It then calls the overridable
 * hooks processBasePrepare, initUI, checkLanguages and prepareAnalyticsParams in that order. Each
 * finished page refreshes the session and uid taken from cookies into preferences. JavaScript
 * events arrive off the UI thread and are reposted to the main-thread handler, which also delivers
 * numbered waiting time-outs, including the first-run referrer wait.
 */
package net.valsarex.onlinegame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.valsarex.onlinegame.util.LocaleItem;

import org.json.JSONObject;

import shared.util.debug.DebugLog;

/**
 * Base game activity: main menu, the game's browser, the game account from the site's cookies,
 * referrer fields, waiting and the hooks that the purchase and language versions override.
 */
public class ValsarexOnlineGameActivity extends Activity {

    //Seconds to wait for the install referrer on the first run
    static final int REFERRER_WAIT_SECONDS = 10;

    /**
     * Set from DebugLog in onCreate; only gates verbose logcat output.
     */
    protected boolean debugMode = false;
    protected SharedPreferences prefs;
    /**
     * Bound to the main looper so posted runnables and delayed time-out messages run on the UI
     * thread; every message goes through handleAppMessage, which subclasses may extend.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleAppMessage(msg);
        }
    };

    protected String appPackage = "";
    protected String appVersionName = "";
    protected int appVersionCode = 0;
    protected String versionExtra = "";
    /**
     * Stored under the preference "guid"; sent to the site by buildUrl and to the server by
     * PushManager.
     */
    protected String guid = "";
    /**
     * True only when the GUID was generated during this launch.
     */
    protected boolean firstRun = false;

    protected String siteUrl = "";
    protected String mainUrl = "";
    protected String profileUrl = "";
    protected String moreGamesUrl = "";
    protected String aboutUrl = "";
    protected String helpUrl = "";
    protected String exchangeUrl1 = "";
    protected String exchangeUrl2 = "";
    protected boolean otherPaymentsOnly = false;
    protected String billingProvider = "";
    protected boolean linksDirty = true;
    protected boolean pushEnabled = true;
    protected String adId = "";

    protected String referrerChannel = "";
    protected String referrerExtra = "";
    protected String referrerUrl = "";
    protected String referrerFriend = "";
    protected String referrerSource = "";
    protected String referrerMethod = "";

    protected String currentLang = "";
    protected String uiLanguage = "";
    protected List<LocaleItem> localeList = new ArrayList<LocaleItem>();

    protected CookieManager cookieManager;
    /**
     * Regex whose first group captures the session value; the text before its first '=' is also
     * used as the cookie name in prepareGameParams.
     */
    protected String sessionCookieTemplate = "";
    protected String uidCookieTemplate = "";
    /**
     * These keys name the preference entries that hold the account values; prepareGameParams and
     * parseCookies both read and write through them, so changing a key changes which saved account
     * is used.
     */
    protected String gameSessionKey = "game_session";
    protected String gameLoginKey = "game_login";
    protected String gameUidKey = "game_uid";
    protected String gameSessionValue = "";
    protected String gameLoginValue = "";
    protected String gameUidValue = "";

    protected WebView webView;
    protected View menuView;
    protected View browserView;
    protected boolean browserReady = false;
    protected boolean pageLoaded = false;
    protected String currentUrl = "";
    /**
     * Grows by one entry per finished page and is never trimmed in this class.
     */
    protected List<String> historyList = new ArrayList<String>();
    protected boolean hasHistory = false;

    protected boolean waiting = false;
    /**
     * Incremented by each startWaiting call; a time-out message clears waiting only if its id is
     * still the latest one.
     */
    protected int waitingId = 0;
    /**
     * Stays -1 unless the first-run wait starts; waitingId values start at 1, so -1 never matches
     * a time-out message.
     */
    private int referrerWaitId = -1;
    private ProgressDialog progressDialog = null;
    private PushManager pushManager = null;
    private BroadcastReceiver receiver = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        DebugLog.setContext(getApplicationContext());
        debugMode = DebugLog.isDebugMode();
        if (debugMode) Log.i("WSK:OnlineGameActivity", "onCreate");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        appPackage = getPackageName();
        try {
            // If the package lookup fails, the version stays "" and 0 and only an error is logged.
            PackageInfo info = getPackageManager().getPackageInfo(appPackage, 0);
            appVersionName = info.versionName;
            appVersionCode = info.versionCode;
        } catch (Exception e) {
            DebugLog.logError("WSK:OnlineGameActivity", "Problem reading app version!", e);
        }
        versionExtra = getConfigString(R.string.version_extra, "");

        // The GUID is made once; a new one marks the first run
        guid = prefs.getString("guid", "");
        // An empty stored GUID means none was ever saved, so this branch runs once per install
        // unless the preferences are cleared.
        if (guid.equals("")) {
            guid = UUID.randomUUID().toString();
            firstRun = true;
            applyEditor(prefs.edit().putString("guid", guid));
        }

        // Fallback chain: main falls back to site; profile, more games and about fall back to
        // main; help falls back to about. If only site_url is set, every page URL equals it.
        siteUrl = getConfigString(R.string.site_url, "");
        mainUrl = getConfigString(R.string.main_url, siteUrl);
        profileUrl = getConfigString(R.string.profile_url, mainUrl);
        moreGamesUrl = getConfigString(R.string.moregames_url, mainUrl);
        aboutUrl = getConfigString(R.string.about_url, mainUrl);
        helpUrl = getConfigString(R.string.help_url, aboutUrl);
        exchangeUrl1 = getConfigString(R.string.exchange_url_1, "");
        exchangeUrl2 = getConfigString(R.string.exchange_url_2, "");
        // Only the exact string "1" turns the flag on; any other value or a missing resource
        // leaves it false.
        otherPaymentsOnly = getConfigString(R.string.other_payments_only, "0").equals("1");
        sessionCookieTemplate = getConfigString(R.string.session_cookie_template, "PHPSESSID=([0-9a-zA-Z]+)");
        uidCookieTemplate = getConfigString(R.string.uid_cookie_template, "uid=([0-9]+)");
        // Defaults to true when the user has never changed the setting.
        pushEnabled = prefs.getBoolean("push", true);
        // For example a device language of "en" becomes "EN", which buildUrl sends as lang.
        uiLanguage = Locale.getDefault().getLanguage().toUpperCase();

        referrerChannel = prefs.getString("referrer_channel", "");
        referrerExtra = prefs.getString("referrer_extra", "");
        referrerUrl = prefs.getString("referrer_url", "");
        referrerFriend = prefs.getString("referrer_friend", "");
        referrerSource = prefs.getString("referrer_source", "");
        referrerMethod = prefs.getString("referrer_method", "");

        cookieManager = CookieManager.getInstance();

        // processBasePrepare runs after all configuration and saved fields are loaded and before
        // the layout is built, so overrides can change them first.
        processBasePrepare();
        initUI();

        // The receiver is registered with LocalBroadcastManager, so it only sees in-app
        // broadcasts; the base addIntentFilterActions adds no actions, so nothing arrives unless a
        // subclass adds some.
        IntentFilter filter = new IntentFilter();
        addIntentFilterActions(filter);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcastReceived(context, intent);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        checkLanguages(false);

        // The install referrer may still come on the first run
        if (firstRun) {
            // The id of this wait is recorded so handleAppMessage can call onReferrerTimeout after
            // 10 seconds, even if later waits have started since.
            startWaiting(REFERRER_WAIT_SECONDS);
            referrerWaitId = waitingId;
        }

        prepareAnalyticsParams();

        // AdvertisingIdClient blocks and cannot be called on the main thread, so it runs here and
        // posts the id back to the handler; a failure is only logged and adId stays "".
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String id = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The finishing check skips saving once the activity is closing.
                            if (!isFinishing()) saveAdvertisingId(id);
                        }
                    });
                } catch (Exception e) {
                    DebugLog.logError("WSK:OnlineGameActivity", "Problem getting advertising id!", e);
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Removing all callbacks and messages stops pending time-outs and posted runnables from
        // running after destruction; the progress dialog is dismissed so its window is not left
        // attached.
        handler.removeCallbacksAndMessages(null);
        if (receiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        hideProgress();
        super.onDestroy();
    }

    //Resource value, or the default when it is empty or missing
    protected String getConfigString(int id, String defaultValue) {
        // getString throws for an unknown resource id; that case and an empty value both return
        // the default.
        try {
            String value = getString(id);
            return isEmpty(value) ? defaultValue : value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    protected void initUI() {
        setContentView(R.layout.main);
        menuView = findViewById(R.id.main_menu);
        browserView = findViewById(R.id.browser_layout);
        webView = findViewById(R.id.browser_webview);
        // The browser starts hidden so the menu is what the user sees first.
        setBrowserVisible(false);
    }

    /**
     * Sets up the game's browser once: JavaScript, page events and the app's JavaScript interface
     */
    protected void prepareBrowser() {
        // The guard makes setup happen once, since loadUrl calls this before every load.
        if (browserReady) return;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (debugMode) Log.d("WSK:OnlineGameActivity", "Page finished: " + url);
                currentUrl = url;
                historyList.add(url);
                hasHistory = true;
                pageLoaded = true;
                processPageFinished();
                updateVisit(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                onBrowserReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // Exposes JsInterface to page scripts as the global object AndroidApp.
        webView.addJavascriptInterface(new JsInterface(), "AndroidApp");
        browserReady = true;
    }

    /**
     * Called by the game page: an event name and a JSON object of parameters
     */
    public class JsInterface {
        /**
         * Called on a WebView background thread, not the UI thread, so the parameters are parsed
         * here and the handling is posted to the main handler.
         */
        @JavascriptInterface
        public void event(final String name, String params) {
            final Bundle extras = new Bundle();
            try {
                // Null or empty params count as "{}"; invalid JSON is logged and the event is
                // still dispatched with empty extras. Every value becomes a string, e.g.
                // {"stars":5} gives "5".
                JSONObject json = new JSONObject(params == null || params.equals("") ? "{}" : params);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    extras.putString(key, json.optString(key));
                }
            } catch (Exception e) {
                DebugLog.logError("WSK:OnlineGameActivity", "Problem parsing JS event params!", e);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    processJsEvent(name, extras);
                }
            });
        }
    }

    /**
     * Two separate checks rather than else-if; names other than "rate" and "purchase" are ignored.
     */
    public void processJsEvent(String eventName, Bundle extras) {
        if (debugMode) Log.d("WSK:OnlineGameActivity", "JS event: " + eventName);
        if (eventName.equals("rate")) processRateEvent(extras);
        if (eventName.equals("purchase")) purchaseItems();
    }

    public void onBrowserReceivedError(WebView view, int error_code, String description, String failing_url) {
    }

    protected void processPageFinished() {
        parseCookies(currentUrl, "{processPageFinished}");
    }

    protected void updateVisit(boolean fix) {
    }

    public void loadUrl(String url) {
        if (debugMode) Log.i("WSK:OnlineGameActivity", "Loading: " + url);
        prepareBrowser();
        setBrowserVisible(true);
        webView.loadUrl(url);
    }

    //Adds the app's parameters: language, channel and GUID
    protected String buildUrl(String url) {
        return url + (url.contains("?") ? "&" : "?") + "lang=" + URLEncoder.encode(uiLanguage)
                + "&channel=" + URLEncoder.encode(getGameChannel()) + "&guid=" + URLEncoder.encode(guid);
    }

    protected void openStartUrl() {
        loadUrl(buildUrl(mainUrl));
    }

    protected void hideMenu() {
        menuView.setVisibility(View.GONE);
    }

    protected void setBrowserVisible(boolean visible) {
        browserView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    //About page, or the help page
    protected void showPage(boolean help) {
        loadUrl(buildUrl(help ? helpUrl : aboutUrl));
    }

    //Store page of a package
    protected void openPackage(String packageName) {
        try {
            // The market: link needs an app that handles it; without one startActivity throws and
            // the error is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Exception e) {
            DebugLog.logError("WSK:OnlineGameActivity", "Can't open store page of " + packageName, e);
        }
    }

    public void mainMenuPlayClick(View view) {
        hideMenu();
        openStartUrl();
    }

    public void mainMenuMoreClick(View view) {
        hideMenu();
        loadUrl(buildUrl(moreGamesUrl));
    }

    public void mainMenuLanguageClick(View view) {
        showLanguageDialog();
    }

    public void mainMenuPreferencesClick(View view) {
        startActivity(new Intent(this, Preferences.class));
    }

    public void mainMenuAboutClick(View view) {
        hideMenu();
        showPage(false);
    }

    public void BrowserButtonClick(View view) {
        int id = view.getId();
        // One click handler serves all browser buttons, dispatching on the view id.
        if (id == R.id.browser_button_home) {
            loadUrl(buildUrl(mainUrl));
        } else if (id == R.id.browser_button_profile) {
            loadUrl(buildUrl(profileUrl));
        } else if (id == R.id.browser_button_buy) {
            purchaseItems();
        } else if (id == R.id.browser_button_menu) {
            // Going back to the menu only hides the browser; the loaded page stays in the WebView.
            setBrowserVisible(false);
            menuView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the account saved under the current keys and puts its session back as the site's cookie
     */
    protected void prepareGameParams() {
        gameSessionValue = prefs.getString(gameSessionKey, "");
        gameLoginValue = prefs.getString(gameLoginKey, "");
        gameUidValue = prefs.getString(gameUidKey, "");
        // The cookie name is the template text before its first '=', e.g.
        // "PHPSESSID=([0-9a-zA-Z]+)" gives "PHPSESSID"; a template without '=' gives indexOf -1,
        // clamped to 0, so the name is empty.
        String cookieName = sessionCookieTemplate.substring(0, Math.max(sessionCookieTemplate.indexOf('='), 0));
        // The cookie is set even when no session was saved, giving a value such as "PHPSESSID=".
        cookieManager.setCookie(siteUrl, cookieName + "=" + gameSessionValue);
    }

    /**
     * Reads session and user id from the site's cookies and saves them under the current keys
     * @return false when there are no cookies
     */
    protected boolean parseCookies(String url, String label) {
        // getCookie returns every cookie for the URL as one "name=value; name=value" string, or
        // null when there are none.
        String cookies = cookieManager.getCookie(url);
        if (debugMode) Log.d("WSK:OnlineGameActivity", label + " cookies: " + (isEmpty(cookies) ? "(none)" : "(found)"));
        if (isEmpty(cookies)) return false;

        // Appending ";" lets a template that expects a terminating semicolon also match the last
        // cookie in the string.
        gameSessionValue = findLast(sessionCookieTemplate, cookies + ";");
        // When a template finds no match the result is "" and it overwrites the previously stored
        // value.
        gameUidValue = findLast(uidCookieTemplate, cookies + ";");
        Editor editor = prefs.edit();
        editor.putString(gameSessionKey, gameSessionValue);
        editor.putString(gameUidKey, gameUidValue);
        applyEditor(editor);
        return true;
    }

    /**
     * Returns group 1 of the last match, e.g. "uid=5; a=1; uid=7;" with "uid=([0-9]+)" gives "7";
     * no match gives "". The template needs at least one capturing group, or group(1) throws.
     */
    private static String findLast(String template, String text) {
        String result = "";
        Matcher matcher = Pattern.compile(template).matcher(text);
        while (matcher.find()) result = matcher.group(1);
        return result;
    }

    public String getGameUserId() {
        // "0" stands for an unknown user when no uid has been parsed.
        return isEmpty(gameUidValue) ? "0" : gameUidValue;
    }

    //Chosen referrer channel, or the default one
    protected String getReferrerChannel() {
        // An empty saved channel falls back to the configured default, which may also be "".
        return isEmpty(referrerChannel) ? getConfigString(R.string.default_referrer_channel, "") : referrerChannel;
    }

    protected String getGameChannel() {
        return getReferrerChannel();
    }

    protected boolean isSocialNetworkMode() {
        return getConfigString(R.string.social_network_mode, "0").equals("1");
    }

    /**
     * Stored under "rate_requests_limit" in default preferences.
     */
    protected void setRateLimit(int limit) {
        applyEditor(prefs.edit().putInt("rate_requests_limit", limit));
    }

    protected void saveAdvertisingId(String adIdNew) {
        adId = adIdNew;
    }

    protected PushManager getPushManager() {
        // Created lazily once, with the GUID in place at the first call.
        if (pushManager == null) pushManager = new PushManager(this, guid);
        return pushManager;
    }

    /**
     * Marks a process as waiting until the time-out or the return from an activity
     */
    protected void startWaiting(int seconds) {
        // Example: the first call makes waitingId 1 and schedules message 200 with arg1 1 after
        // seconds*1000 ms; a second call before then makes it 2, so the first message no longer
        // clears waiting. The long literal keeps the multiplication from overflowing int.
        waiting = true;
        waitingId++;
        handler.sendMessageDelayed(handler.obtainMessage(200, waitingId, 0), seconds * 1000L);
    }

    /**
     * Clears the flag early; the pending time-out still arrives later but then finds the flag
     * already false.
     */
    protected void onReturnFromActivity() {
        waiting = false;
    }

    protected void handleAppMessage(Message msg) {
        // 200 = waiting time-out
        if (msg.what == 200) {
            // The two checks are independent: the referrer time-out fires even when a newer wait
            // has replaced waitingId.
            if (msg.arg1 == waitingId) waiting = false;
            if (msg.arg1 == referrerWaitId) onReferrerTimeout();
        }
    }

    /**
     * This and the following empty methods are hooks that subclasses override; the base class does
     * nothing in them.
     */
    public void addIntentFilterActions(IntentFilter filter) {
    }

    protected void onBroadcastReceived(Context context, Intent intent) {
    }

    protected void processBasePrepare() {
    }

    public void prepareAnalyticsParams() {
    }

    public void checkLanguages(boolean post) {
    }

    public void onReferrerTimeout() {
    }

    public void processRateEvent(Bundle extras) {
    }

    public void purchaseItems() {
    }

    protected void showLanguageDialog() {
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showMessage(int id) {
        showMessage(getString(id));
    }

    public void showWarning(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.button_ok, null).show();
    }

    public void showError(int id) {
        showWarning(getString(id));
    }

    @SuppressWarnings("deprecation")
    public void showProgress() {
        // Only one dialog exists at a time; repeated calls while it shows do nothing.
        if (progressDialog == null) progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_message), true);
    }

    public void hideProgress() {
        if (progressDialog != null) progressDialog.dismiss();
        // Reset to null so the next showProgress creates a new dialog.
        progressDialog = null;
    }

    public void applyEditor(Editor editor) {
        // apply writes asynchronously and does not report failure.
        editor.apply();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    //Any value as a string, or the default when absent
    public static String getBundleStringOrDefault(Bundle bundle, String key, String defaultValue) {
        // Any stored type is turned into text, e.g. an Integer 5 gives "5"; a null bundle or
        // missing key gives the default.
        Object value = (bundle == null) ? null : bundle.get(key);
        return (value == null) ? defaultValue : String.valueOf(value);
    }

    public static String getBundleString(Bundle bundle, String key) {
        return getBundleStringOrDefault(bundle, key, "");
    }

    public static int getBundleInt(Bundle bundle, String key) {
        try {
            // Surrounding spaces are trimmed, e.g. " 42 " gives 42; a missing or non-numeric value
            // gives 0.
            return Integer.parseInt(getBundleString(bundle, key).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
