/*
 * Extends the purchase activity with several language versions, install attribution and analytics
 * reporting. At setup it reads the configured locales, picks or restores the current language,
 * switches the account keys to that language and creates the event tracker that most later methods
 * send to. Attribution from the install receiver and from Adjust arrives as broadcasts and
 * collects in a shared list until one channel is chosen and saved. Game progress and user identity
 * come from JS events. The handler messages delay install registration and open pages from
 * deeplinks, and the Adjust and MyTracker calls mirror the tracker's registration, level, login
 * and purchase events.
 */
package net.valsarex.onlinegamewithbillingml;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import data.app.text.TextDecoder;
import net.valsarex.onlinegame.ValsarexOnlineGameActivity;
import net.valsarex.onlinegame.util.LocaleItem;
import net.valsarex.onlinegame.util.TimeUtils;
import net.valsarex.onlinegamewithbilling.PurchaseActivity;

import org.json.JSONObject;

import shared.util.debug.DebugLog;

public class ValsarexOnlineGameWithBillingMLActivity extends PurchaseActivity {
	
	/**
	 * Attribution candidates in arrival order. An entry is added only while no channel is saved,
	 * and each source adds at most one (type 1 from the install receiver, type 2 from Adjust), so
	 * the list never holds more than two.
	 */
	protected ArrayList<ChannelConfig> referrerData;
	/**
	 * Language and country of the device's system locale, filled in processBasePrepare; empty when
	 * the system reports no locale.
	 */
	protected String systemLang = "";
	protected String systemCountry = "";
	/**
	 * Target of the one-time offer to switch to a separately packaged language version; set only
	 * when no language was saved yet and the system language matches an external locale.
	 */
	protected String externalLang = "";
	protected String externalPackage = "";
	protected String externalTitle = "";
	/**
	 * Cleared by offerExternalVersion before the dialog is shown, so the offer appears at most
	 * once per activity instance.
	 */
	protected boolean externalOfferPending = false;
	/**
	 * Choice held between the language list dialog and its confirmation dialog, because the
	 * confirm listener reads these fields and not the list item.
	 */
	protected String selectedLang = "";
	protected String selectedLangName = "";
	protected String selectedLangPackage = "";
	/**
	 * Created in processBasePrepare; methods that call put or send on it must run after that.
	 */
	protected EventTracker eventTracker = null;
	/**
	 * Date (yyyyMMdd), epoch seconds and user of the last reported visit; together they limit the
	 * visit event to one per user per day.
	 */
	protected String lastVisitTime = "";
	protected String lastVisitDate = "";
	protected String lastVisitUser = "";
	/**
	 * Raw referrer string from the install receiver, attached to the install event.
	 */
	private String installReferrer = "";
	/**
	 * Maps Adjust event names such as "reg", "purchase" or "level5" to Adjust tokens read from
	 * resources.
	 */
	private Bundle adjustTokens = null;
	/**
	 * Highest level reported by JS so far; persisted under "last_level" so a level event goes out
	 * only once per level across runs.
	 */
	protected int lastLevel = 0;
	/**
	 * Set by the JS "start" event and consumed by the next processPageFinished, so it describes
	 * only the page that just finished loading.
	 */
	protected boolean startPageReached = false;
	/**
	 * Epoch seconds of the first registration and first training, or 0 when not yet recorded;
	 * loaded from preferences in prepareAnalyticsParams.
	 */
	protected long registerTime = 0;
	protected long trainingTime = 0;
	/**
	 * User ID reported by the JS "user" event; used as the game user ID only when the resource
	 * flag enables it.
	 */
	protected String jsUserId = "";
	protected boolean jsUserIdEnabled = false;
	/**
	 * When set, setLocale also copies the language into uiLanguage, which the push subscription
	 * update reads.
	 */
	protected boolean updateGameLang = true;
	/**
	 * User ID seen at the last finished page load; a change triggers saving the current server
	 * parameters.
	 */
	public String currentUserId = "";
	/**
	 * Page and time of the last deeplink that carried a page, so a purchase within one hour can be
	 * credited to it.
	 */
	protected String deeplinkPage = "";
	protected long deeplinkTime = 0;
	protected boolean appInstallRegistered = false;
	/**
	 * Counts browser errors reported in this activity instance; once it reaches maxBrowserErrors,
	 * further errors are dropped.
	 */
	protected int browserErrorCount = 0;
	protected int maxBrowserErrors = 20;
	
	/**
	 * Builds the message about another language version with a language-specific warning
	 */
	private String buildDialogMessage(String lang, String langName) {
		// Formats the base message with the language name, then swaps the generic warning for a
		// language-specific one when the code has its own string; only one branch can match
		// because the codes differ.
		String message = getString(R.string.ml_external_version_message, langName);
		String warning = getString(R.string.ml_external_warning);
		
		if (lang.equals("ru")) {
			warning = getString(R.string.ml_external_warning_ru);
		}
		if (lang.equals("de")) {
			warning = getString(R.string.ml_external_warning_de);
		}
		if (lang.equals("pl")) {
			warning = getString(R.string.ml_external_warning_pl);
		}
		if (lang.equals("it")) {
			warning = getString(R.string.ml_external_warning_it);
		}
		if (lang.equals("es")) {
			warning = getString(R.string.ml_external_warning_es);
		}
		if (lang.equals("pt")) {
			warning = getString(R.string.ml_external_warning_pt);
		}
		if (lang.equals("fr")) {
			warning = getString(R.string.ml_external_warning_fr);
		}
		if (lang.equals("vn")) {
			warning = getString(R.string.ml_external_warning_vn);
		}
		if (lang.equals("id")) {
			warning = getString(R.string.ml_external_warning_id);
		}
		
		// An empty warning string adds nothing, so a language can drop the warning through
		// resources alone.
		if (warning.length() > 0) {
			// The result has the form "<message>\n\n*** <warning> ***".
			message += "\n\n" + "*** " + warning + " ***";
		}
		
		return message;
	}
	
    @Override
	public void onBrowserReceivedError(WebView view, int error_code, String description, String failing_url) {
		if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] {onBrowserReceivedError} Processing browser error...");
		
		// Once 20 errors have been reported, later errors return before the counter grows, so a
		// page that fails repeatedly cannot flood the tracker.
		if (browserErrorCount >= maxBrowserErrors) {
			if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] {onBrowserReceivedError} Too much errors!");
			return;
		}
		
		// save browser error
		browserErrorCount++;
    	AnalyticsEvent event = new AnalyticsEvent("error");
    	event.addParam("error", "browser");
    	// The running count goes into the description, so the third error reads "<description>
    	// (#3)".
    	event.addParam("description", description + " (#" + browserErrorCount + ")");
    	event.addParam("url", failing_url);
    	event.addParam("error_code", String.valueOf(error_code));
    	event.addParam("os_version", android.os.Build.VERSION.RELEASE);
    	event.addParam("sdk", String.valueOf(android.os.Build.VERSION.SDK_INT));
    	event.addParam("brand", android.os.Build.BRAND);
    	event.addParam("model", android.os.Build.MODEL);
    	
    	// get history
    	String history = "";
    	if (hasHistory) {
    		int maxSize = 10;
    		int currentSize = 0;
    		// Walks the history backwards and keeps at most 10 entries, newest first, each
    		// followed by ";"; a history of [a, b, c] gives "c;b;a;". Without history only the
    		// current URL is sent.
    		for(int i=historyList.size()-1; i>=0; i--) {
    			String item = historyList.get(i);
    			history += item + ";";
    			currentSize++;
    			if (currentSize >= maxSize) {
    				break;
    			}
    		}
    	} else {
    		history = currentUrl;
    	}
    	event.addParam("history", history);
    	
    	eventTracker.send(event);
    }
    
    @Override
    protected String transformExtra(String extra) {
    	// Appends the current language and a local timestamp to the purchase extra, separated by
    	// "|".
    	String result = extra + "|" + currentLang;
    	String timeString = "";
    	
    	Date currentTime = new Date();
    	// The timestamp is zero-padded year, month, day, hour, minute and second, followed by the
    	// unpadded time-zone offset in minutes; the Date getters count years from 1900 and months
    	// from 0, hence the +1900 and +1.
    	timeString = String.format(Locale.getDefault(), 
    			"%04d%02d%02d%02d%02d%02d%d",
	    		currentTime.getYear() + 1900,
	    		currentTime.getMonth() + 1,
	    		currentTime.getDate(),
	    		currentTime.getHours(),
	    		currentTime.getMinutes(),
	    		currentTime.getSeconds(),
	    		currentTime.getTimezoneOffset()
	    );
    	result += "|" + timeString;
    	
    	if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML]{preparePurchaseExtra} Updated extra: " + result);
    	return result;
    }
    
    @Override
    public void prepareAnalyticsParams() {
    	// Fills the tracker's common parameters, which it attaches to the events it sends, before
    	// flushing anything queued.
    	super.prepareAnalyticsParams();
    	eventTracker.put("platform", "android");
    	eventTracker.put("version", appVersionName);
    	eventTracker.put("lang", currentLang.toUpperCase());
    	eventTracker.put("slang", systemLang.toUpperCase());
    	eventTracker.put("country", systemCountry.toUpperCase());
    	eventTracker.put("app", getPackageName());
    	eventTracker.put("guid", guid);
    	eventTracker.put("uid", getGameUserId());
    	eventTracker.put("debug", (debugMode ? "1" : "0"));
        // A stored install time marks the install as registered; with none yet, the current time
        // is reported as itime without being saved, and registerAppInstallation stores the real
        // value later.
        long install_time = prefs.getLong("app_install_registered", 0);
        if (install_time > 0) {
        	appInstallRegistered = true;
        } else if (install_time == 0) {
        	install_time = TimeUtils.getUnixTime();
        }
        eventTracker.put("itime", String.valueOf(install_time));
        
        // Loading these here also arms the once-only guards in registerUser and recordTraining,
        // which compare against these fields.
        registerTime = prefs.getLong("app_user_register", 0);
        trainingTime = prefs.getLong("app_user_training", 0);
        if (registerTime > 0) eventTracker.put("rtime", String.valueOf(registerTime));
        if (trainingTime > 0) eventTracker.put("ttime", String.valueOf(trainingTime));
    	eventTracker.put("referrer_source", referrerSource);
    	eventTracker.put("referrer_channel", getReferrerChannel());
    	eventTracker.put("referrer_extra", referrerExtra);
    	eventTracker.put("referrer_url", referrerUrl);
    	eventTracker.put("referrer_friend", referrerFriend);
    	eventTracker.put("referrer_method", referrerMethod);
    	
    	// Without a fresh advertising ID, the value saved by saveAdvertisingId on an earlier run
    	// is reported.
    	if (adId.length() == 0) {
    		String saved_adid = prefs.getString("ad_id", "");
    		eventTracker.put("adid", saved_adid);
    	}
    	
    	// Events queued before the common parameters existed are sent now that they are filled in.
    	if (eventTracker.pending.size() > 0) {
    		eventTracker.flush();
    	}
    	
        // delayed installation registration
        handler.sendEmptyMessageDelayed(300, 50000); // 50sec
        
        if (pushEnabled) {
	        // The push subscription follows the game language unless the push manager is set to
	        // the "TEST" language, which is left alone.
	        if (!getPushManager().language.equals(currentLang.toUpperCase()) && !getPushManager().language.equals("TEST")) {
		        if (debugMode) {
		        	Log.i("WSK:OnlineGameActivity", "[ML] Updating push-subscription for current language: " + currentLang.toUpperCase());
		        }
	        	getPushManager().updateSubscription(1, currentLang.toUpperCase());
	        }
        }
        
        if (GlobalApplication.isMyTrackerSupported()) {
        	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Preparing custom parametes...");
        	try {
    	    	MyTrackerParams params = MyTracker.getTrackerParams();
    	    	params.setCustomUserId(getTrackerUserId());
    	    	params.setLang(currentLang.toUpperCase());
    	    } catch(Exception e) {
    	    	DebugLog.logError("WSK:OnlineGameActivity", "[ML][MyTracker] Problem preparing custom parametes!", e);
    	    }
        }
        
        try {
        	// A deeplink in the launch intent is handled only here, after the tracker is ready;
        	// later intents go through onNewIntent.
        	String ml_deeplink = handleDeeplinkIntent(this.getIntent());
        	if (ml_deeplink != null) {
        		processDeeplink(ml_deeplink, "onCreate");
        	}
        } catch(Exception e) {
        	DebugLog.logError("WSK:OnlineGameActivity", "[ML] Problem processing with deeplink!", e);
        }
    }
    
    @Override
    protected String buildSupportText() {
    	String result = super.buildSupportText();
    	result += "Lang: " + currentLang + "\n";
		return result;
	}
    
    /**
     * Override default: show language selection dialog
     */
    @Override
    protected void showLanguageDialog() {
    	// Dialog 301 is the language list built in onCreateDialog.
    	showDialog(301);
    }
    
	/**
	 * Overrided: offer external version
     */
    @Override
    protected void openStartUrl() {
    	if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] {openStartUrl}");
    	// The external version offer is checked before the start page loads; it shows at most
    	// once.
    	offerExternalVersion();
    	super.openStartUrl();
    }
    
    /**
     * Overrided: different game keys
     */
    @Override
    protected void prepareGameParams() {
		if (debugMode) Log.d("WSK:OnlineGameActivity", "{ValsarexOnlineGameWithBillingMLActivity.prepareGameParams} lang=" + currentLang);
		
		// Session, login and uid keys carry the language suffix, so each language version keeps
		// its own stored account; "de" uses keys like "game_session_lang_de".
		gameSessionKey = "game_session_lang_" + currentLang;
		gameLoginKey = "game_login_lang_" + currentLang;
		gameUidKey = "game_uid_lang_" + currentLang;
		if (debugMode) Log.d("WSK:OnlineGameActivity", "Game key: session=" + gameSessionKey);
		if (debugMode) Log.d("WSK:OnlineGameActivity", "Game key: login=" + gameLoginKey);
		if (debugMode) Log.d("WSK:OnlineGameActivity", "Game key: uid=" + gameUidKey);
		
		// update game account
		super.prepareGameParams();
	}

    @Override
    public void addIntentFilterActions(IntentFilter filter) {
    	super.addIntentFilterActions(filter);
    	
    	if (debugMode) Log.d("WSK:OnlineGameActivity", "Adding intent filter: ADJUST_ATTRIBUTION");
    	// These actions route the attribution, tracker feedback, install referrer and MyTracker
    	// deeplink broadcasts to onBroadcastReceived.
    	filter.addAction("ADJUST_ATTRIBUTION");
    	if (debugMode) Log.d("WSK:OnlineGameActivity", "Adding intent filter: EVENT_MANAGER_FEEDBACK");
    	filter.addAction("EVENT_MANAGER_FEEDBACK");
    	
    	if (debugMode) Log.d("WSK:OnlineGameActivity", "Adding intent filter: INSTALL_RECEIVER");
    	filter.addAction("INSTALL_RECEIVER");
    	
    	if (debugMode) Log.d("WSK:OnlineGameActivity", "Adding intent filter: MYTRACKER_ATTRIBUTION");
    	filter.addAction("MYTRACKER_ATTRIBUTION");
    }
    
    /**
	 * Override: also stores the advertising id in preferences
     */
    @Override
    protected void saveAdvertisingId(String adIdNew) {
    	super.saveAdvertisingId(adIdNew);
    	// Reads adId after the superclass call, which the code relies on to have updated it from
    	// adIdNew.
    	eventTracker.put("adid", adId);
		try {
			Editor editor = prefs.edit();
			editor.putString("ad_id", adId);
			applyEditor(editor);
    	} catch(Exception e) {
    		DebugLog.logError("WSK:OnlineGameActivity", "Problem saving advertising id!", e);
    	}
    }
    
    /**
     * Option params
     */
    @Override
	protected void processBasePrepare() {
    	if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML] processBasePrepare");
    	
    	// prepare params
		linksDirty = false;
		// Resource flags use "1" for on; any other value turns the feature off.
		jsUserIdEnabled = getString(R.string.ml_js_user_id).equals("1");
		updateGameLang = getString(R.string.ml_update_game_lang).equals("1");
		
		// prepare system language
        Locale systemLocale = Resources.getSystem().getConfiguration().locale;
        // Language is lowercased and country uppercased so they compare directly with the locale
        // codes in resources and the tracker values.
        systemLang = (systemLocale == null ? "" : systemLocale.getLanguage().toLowerCase());
        systemCountry = (systemLocale == null ? "" : systemLocale.getCountry().toUpperCase());
        
        // available locale aliases
        String[] localeAliasList = getString(R.string.ml_locale_aliases).split("\\|");
        Bundle localeAliasBundle = new Bundle();
        for(String localeAlias : localeAliasList) {
        	String[] localeAliasKV = localeAlias.split(":");
        	if (localeAliasKV.length != 2) continue;
        	String localeAliasKey = localeAliasKV[0];
        	String localeAliasValue = localeAliasKV[1];
        	localeAliasBundle.putString(localeAliasKey, localeAliasValue);
        	if (debugMode) Log.w("WSK:OnlineGameActivity", "[ML] Locale alias: " + localeAliasKey + " -> " + localeAliasValue);
        }
        
        // base locales
        String[] baseLocaleList = getString(R.string.ml_locale_codes).split("\\|");
        String[] baseLocaleNames = getString(R.string.ml_locale_names).split("\\|");
        String[] existingLocaleList = getString(R.string.ml_locales).split("\\|");
        // Only configured locales that also appear in the code list are offered; the display name
        // is taken from the names list at the same index, or "?" when that list is shorter.
        for(String existingLocale : existingLocaleList) {
        	// find locale
        	int index = -1;
        	for(int i=0; i<baseLocaleList.length; i++) {
        		String baseLocale = baseLocaleList[i];
        		if (baseLocale.equals(existingLocale)) {
        			index = i;
        			break;
        		}
        	}
        	if (index < 0) {
        		if (debugMode) Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Locale ["+existingLocale+"] unknown!");
        	} else {
        		String baseLocaleName = (index < baseLocaleNames.length) ? baseLocaleNames[index] : "?";
        		localeList.add(new LocaleItem(existingLocale, "", baseLocaleName, ""));
        	}
        }
        
        // external locales
        String[] externalLocaleList = getString(R.string.ml_external_locales).split("\\|");
        Bundle externalLocaleBundle = new Bundle();
        for(String externalLocale : externalLocaleList) {
        	String[] locale_k_v = externalLocale.split(":");
        	if (locale_k_v.length != 2) continue;
        	String locale = locale_k_v[0];
        	String locale_package = locale_k_v[1];
        	
        	// find locale
        	int index = -1;
        	for(int i=0; i<baseLocaleList.length; i++) {
        		String baseLocale = baseLocaleList[i];
        		if (baseLocale.equals(locale)) {
        			index = i;
        			break;
        		}
        	}
        	if (index < 0) {
        		if (debugMode) Log.w("WSK:OnlineGameActivity", "[ML] WARNING: External locale ["+locale+"] unknown!");
        	} else {
        		String locale_title = (index < baseLocaleNames.length) ? baseLocaleNames[index] : "?";
        		localeList.add(new LocaleItem(locale, locale_package, locale_title, "-"));
        		externalLocaleBundle.putString(locale, locale_package);
        		if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML] External locale supported: [" + locale + "] " + locale_package);
        	}
        }
        
        // prepare current language
        String defaultLang = (getString(R.string.ml_default_lang));
        currentLang = prefs.getString("lang", "");
        if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML] Current language version: " + currentLang + " / Default language: " + defaultLang);
        
        // OLD GAME: set default language
        if (currentLang.equals("")) {
        	gameSessionValue = prefs.getString(gameSessionKey, "");
			gameLoginValue = prefs.getString(gameLoginKey, "");
			gameUidValue = prefs.getString(gameUidKey, "");
			if (!gameSessionValue.equals("") || !gameLoginValue.equals("") || !gameUidValue.equals("")) {
				if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML] Old game detected - using default language!");
				saveLanguage(defaultLang);
			}
        }
        
        if (currentLang.equals("")) {
        	if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML] Preparing suitable language version...");
        	
        	// no language version - find suitable locale & define default, or use default
	        if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML] System language: " + systemLang);
	        
	        // find alias
	        String locale_alias = systemLang;
	        // The system language is mapped through the alias table first, so an alias such as
	        // "xx:yy" matches a device set to "xx" against locale "yy".
	        String aliasLang = localeAliasBundle.getString(systemLang);
	        if (aliasLang != null) {
	        	if(debugMode) Log.i("WSK:OnlineGameActivity", "[ML] Using alias language: " + aliasLang);
	            locale_alias = aliasLang;
	        }
			
			// find suitable system language
	        Iterator<LocaleItem> it = localeList.iterator();
	        String suitableLang = null;
	        // Every matching entry is examined: an external match prepares the one-time offer, an
	        // internal match becomes the language, and when only an external version matches, the
	        // default language is used while that version is offered.
	        while(it.hasNext()) {
	        	LocaleItem lm = it.next();
	        	if (locale_alias.equals(lm.code)) {
	        		if (lm.packageName.length() > 0) {
	        			externalLang = lm.code;
	        			externalPackage = lm.packageName;
	        			externalTitle = lm.title;
	    				externalOfferPending = true;
	        			if(debugMode) Log.i("WSK:OnlineGameActivity", "[ML] Suitable external locale: [" + externalLang + "] " + externalPackage);
	        		} else {
	        			suitableLang = lm.code;
	        		}
	        	}
	        }
	        if (suitableLang == null) {
	        	if(debugMode) Log.i("WSK:OnlineGameActivity", "[ML] Using default language: " + defaultLang);
	        	suitableLang = defaultLang;
	        }
	        saveLanguage(suitableLang);
        }
        // Applies the language to resources, then prepareGameParams switches the account keys to
        // it; later steps read the per-language account.
        setLocale(currentLang);
        
        // prepare account
		prepareGameParams();
        
        // prepare referrer save array
        referrerData = new ArrayList<ChannelConfig>();
        
        // prepare event tracking
        eventTracker = new EventTracker(this);
        // The event manager key is stored encoded in resources and decoded only here.
        eventTracker.init(getString(R.string.event_manager_url), getString(R.string.event_manager_app), TextDecoder.decode(getString(R.string.event_manager_key)));
        
        // adjust event tokens
        adjustTokens = new Bundle();
        // Adjust tokens are "name:token" pairs separated by ";", unlike the "|" lists above.
        String[] adjustEventList = getString(R.string.adjust_event_tokens).split(";");
        for(String adjustEvent : adjustEventList) {
        	String[] adjustEventKV = adjustEvent.split(":");
        	if (adjustEventKV.length != 2) continue;
        	String adjustEventKey = adjustEventKV[0];
        	String adjustEventValue = adjustEventKV[1];
        	adjustTokens.putString(adjustEventKey, adjustEventValue);
        	if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML] Adjust event token: " + adjustEventKey + " -> " + adjustEventValue);
        }
        
        // last level
        lastLevel = prefs.getInt("last_level", 0);
        if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML] Last level on start: " + lastLevel);
    }
    
    /**
     * Processes events sent from JS
     */
    @Override
    public void processJsEvent(String eventName, Bundle extras) {
		super.processJsEvent(eventName, extras);
		
    	// process event: user (by js)
    	if (eventName.equals("user")) {
    		// The JS "user" event carries the level and the user ID; a missing user becomes "0".
    		int js_level = ValsarexOnlineGameActivity.getBundleInt(extras, "level");
    		jsUserId = ValsarexOnlineGameActivity.getBundleStringOrDefault(extras, "user", "0");
    		// The tracker and MyTracker user IDs change only when the JS user ID is in use;
    		// otherwise getGameUserId would not return it.
    		if (jsUserIdEnabled) {
    			if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] Updating user ID from js event: " + jsUserId);
    			eventTracker.put("uid", getGameUserId());
    			
    			if (GlobalApplication.isMyTrackerSupported()) {
    	        	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Setup user ID...");
    	        	try {
    	    	    	MyTrackerParams params = MyTracker.getTrackerParams();
    	    	    	params.setCustomUserId(getTrackerUserId());
    	    	    } catch(Exception e) {
    	    	    	DebugLog.logError("WSK:OnlineGameActivity", "[ML][MyTracker] Problem setup user ID!", e);
    	    	    }
    	        }
    		}
    		
    		eventTracker.put("level", String.valueOf(js_level));
    		// Only a level above the stored maximum is saved and reported: with lastLevel 3, a
    		// report of 5 saves 5 and sends the "level5" events, and a later report of 5 or 4 does
    		// nothing.
    		if (js_level > lastLevel) {
	    		if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] Level up: " + js_level);
	    		
	    		lastLevel = js_level;
				// save last level
	    		try {
		    		Editor editor = prefs.edit();
		    		editor.putInt("last_level", js_level);
		    		applyEditor(editor);
				} catch (Exception e) {
	        		DebugLog.logError("WSK:OnlineGameActivity", "Problem saving level value!", e);
					
				}
				
				// send adjust event
	    		sendLevelEvent(js_level);
	    	}
    	}
    	
    	// process event: start (by js)
    	if (eventName.equals("start")) {
    		if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] Start page detected!");
    		startPageReached = true;
    	}
    	
    	// process event: training (by js)
    	if (eventName.equals("training")) {
    		if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] JS-Event: training");
    		recordTraining();
    	}
    	
    	// process event: register (by js)
    	if (eventName.equals("register")) {
    		if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] JS-Event: register");
    		registerUser();
    	}
	}
    
    /**
     * Returns MyTracker custom user identifier
     * @return String user identifier
     */
    public String getTrackerUserId() {
    	// The language prefix keeps IDs from different language versions apart, so language "en"
    	// with user 12345 gives "en12345".
    	String result = currentLang + getGameUserId();
    	if(debugMode) Log.d("WSK:OnlineGameActivity", "[MyTracker] User ID: " + result);
    	return result;
    }
    
    /**
     * Broadcast receiver
     */
    @Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		super.onBroadcastReceived(context, intent);
		
		// PROCESS intent filter: event_manager_feedback
		if (intent != null && intent.getAction().equals("EVENT_MANAGER_FEEDBACK")) {
			if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Processing event manager feedback...");
			
			Bundle extras = intent.getExtras();
    		String event = ValsarexOnlineGameActivity.getBundleString(extras, "event");
    		String feedback = ValsarexOnlineGameActivity.getBundleString(extras, "feedback");
    		if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Feedback: ["+event+"] > " + feedback);
    		
    		try {
	    		JSONObject jFeedback = new JSONObject();
	    		// "feedback" lists extra keys separated by commas; the value of each key is stored
	    		// in a JSON object and saved as text under "feedback", overwriting the previous
	    		// value.
	    		String[] feedbackParams = feedback.split(",");
	    		for(String feedbackParam : feedbackParams) {
	    			jFeedback.put(feedbackParam, ValsarexOnlineGameActivity.getBundleString(extras, feedbackParam));
	    		}
	    		String stringFeedback = jFeedback.toString();
	    		if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Saving feedback: " + stringFeedback);
	    		
	    		Editor editor = prefs.edit();
				editor.putString("feedback", stringFeedback);
				applyEditor(editor);
    		} catch (Exception e) {
        		DebugLog.logError("WSK:OnlineGameActivity", "[ML] Problem saving feedback params!", e);
			}
    		
    		String process = ValsarexOnlineGameActivity.getBundleString(extras, "process"); // reset
    		if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Process: ["+process+"]");
    		
    		// A "reset" replaces the saved referrer channel, extra, URL, source and method with
    		// the server's values; the friend field is left unchanged.
    		if (process.equals("reset")) {
    			referrerChannel = ValsarexOnlineGameActivity.getBundleString(extras, "referrer_channel");
    			referrerExtra = ValsarexOnlineGameActivity.getBundleString(extras, "referrer_extra");
    			referrerUrl = ValsarexOnlineGameActivity.getBundleString(extras, "referrer_url");
    			referrerSource = ValsarexOnlineGameActivity.getBundleString(extras, "referrer_source");
    			referrerMethod = ValsarexOnlineGameActivity.getBundleString(extras, "referrer_method");
    			if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Reset: referrer_channel="+referrerChannel);
    			if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Reset: referrer_extra="+referrerExtra);
    			if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Reset: referrer_url="+referrerUrl);
    			if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Reset: referrer_source="+referrerSource);
    			
    			// save referrer
    			try {
    	    		Editor editor = prefs.edit();
    				editor.putString("referrer_channel", referrerChannel);
    				editor.putString("referrer_extra", referrerExtra);
    				editor.putString("referrer_url", referrerUrl);
    				editor.putString("referrer_source", referrerSource);
    				editor.putString("referrer_method", referrerMethod);
    				applyEditor(editor);
    			} catch (Exception e) {
            		DebugLog.logError("WSK:OnlineGameActivity", "[ML] Problem saving referrer params!", e);
				}
    			
    			// update referrer within eventTraker
    			eventTracker.put("referrer_channel", getReferrerChannel());
    			eventTracker.put("referrer_extra", referrerExtra);
    			eventTracker.put("referrer_url", referrerUrl);
    			eventTracker.put("referrer_source", referrerSource);
    			eventTracker.put("referrer_method", referrerMethod);
    		}
    		
    		String rate_requests_limit = ValsarexOnlineGameActivity.getBundleString(extras, "rate_requests_limit");
    		if (rate_requests_limit.length() > 0) {
    			if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Rate requests limit: " + rate_requests_limit);
    			// A value that does not parse as an integer is logged and 0 is passed on.
    			int rate_requests_limit_value = 0;
    			try {
        			rate_requests_limit_value = Integer.parseInt(rate_requests_limit);
    			} catch (Exception e) {
            		DebugLog.logError("WSK:OnlineGameActivity", "Can't parse {rate_requests_limit_value} value!", e);
    			}
    			setRateLimit(rate_requests_limit_value);
    		}
    		
			return;
		}
		
		// PROCESS intent filter: adjust_attribution
		if (intent != null && intent.getAction().equals("ADJUST_ATTRIBUTION")) {
			if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Processing Adjust attribution...");
			
    		Bundle extras = intent.getExtras();
			if (extras == null) return;
			
			String network_value = ValsarexOnlineGameActivity.getBundleString(extras, "network");
			String campaign_value = ValsarexOnlineGameActivity.getBundleString(extras, "campaign");
			String creative_value = ValsarexOnlineGameActivity.getBundleString(extras, "creative");
			String adgroup_value = ValsarexOnlineGameActivity.getBundleString(extras, "adgroup");
			
			// Adjust reports missing values as "{NULL}"; these become empty so the checks below
			// treat them as absent.
			if (campaign_value.equals("{NULL}")) campaign_value = "";
			if (creative_value.equals("{NULL}")) creative_value = "";
			if (adgroup_value.equals("{NULL}")) adgroup_value = "";
			if (network_value.equals("{NULL}")) network_value = "";
			if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Values: " + campaign_value + " / " + creative_value + " / " + adgroup_value + " / " + network_value);
			
			boolean ignore = false;
			// An already chosen channel blocks the new data, but the analytics event below is
			// still sent with an IGNORED mark.
			if (referrerChannel.length() > 0) {
				if (debugMode) Log.w("WSK:OnlineGameActivity", "[ML] Referrer channel already set! Ignoring Adjust attribution...");
				ignore = true;
			}
			
			boolean exists = false;
			for(ChannelConfig channelConfig : referrerData) {
				if (channelConfig.sourceType == 2) {
					if (debugMode) Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Adjust referrer data alredy defined!");
					exists = true;
				}
			}
			
			boolean fix = false;
			// A campaign must be a positive integer of up to six digits with no leading zero;
			// otherwise the campaign moves into the source and the default channel is used.
			// Network "net" with campaign "abc" becomes source "net.abc"; with an empty network it
			// becomes "-.abc".
			if (!campaign_value.equals("") && !campaign_value.matches("[1-9][0-9]{0,5}")) {
				if (debugMode) Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Need to fix Adjust channel!");
				if (network_value.equals("")) network_value = "-";
				network_value = network_value + "." + campaign_value;
				campaign_value = getString(R.string.default_referrer_channel);
				fix = true;
				if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Fixed values: " + campaign_value + " / " + creative_value + " / " + adgroup_value + " / " + network_value);
			}
			
			if (!ignore && !exists) {
				ChannelConfig channelConfig = new ChannelConfig(2);
				channelConfig.channelId = campaign_value;
				channelConfig.extra = creative_value;
				channelConfig.url = adgroup_value;
				channelConfig.source = network_value;
				referrerData.add(channelConfig);
				// Not final: the channel is chosen now only if the install receiver entry is
				// already present, otherwise at the referrer timeout.
				applyReferrerData(false);
			}
        	
        	AnalyticsEvent event = new AnalyticsEvent("adjust");
        	String eventData = "";
        	// Every extra goes into one "key=value" string separated by ";", followed by the
        	// IGNORED, EXISTS and FIXED marks and the current waiting flag.
        	for(String key : extras.keySet()) {
        		if (eventData.length() > 0) eventData += ";";
        		String value = ValsarexOnlineGameActivity.getBundleString(extras, key);
        		eventData += key + "=" + value;
        	}
        	if (ignore) eventData += ";IGNORED";
        	if (exists) eventData += ";EXISTS";
        	if (fix) eventData += ";FIXED";
        	eventData += ";WAIT=" + waiting;
        	event.addParam("adjust", eventData);
        	if (debugMode) Log.i("WSK:OnlineGameActivity", "# Adjust: " + eventData);
        	eventTracker.send(event);
        	
			return;
		}
		
		// PROCESS intent filter: android install
		if (intent != null && intent.getAction().equals("INSTALL_RECEIVER")) {
			if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Processing install receiver message...");
			
    		Bundle extras = intent.getExtras();
			if (extras == null) return;
			
			String channel = ValsarexOnlineGameActivity.getBundleString(extras, "channel");
			String extra = ValsarexOnlineGameActivity.getBundleString(extras, "extra");
			String url = ValsarexOnlineGameActivity.getBundleString(extras, "url");
			String friend = ValsarexOnlineGameActivity.getBundleString(extras, "friend");
			String source = ValsarexOnlineGameActivity.getBundleString(extras, "source");
			String referrer = ValsarexOnlineGameActivity.getBundleString(extras, "referrer");
			
			if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] Values: " + channel + " / " + extra + " / " + url + " / " + friend + " / " + source);

			// Unlike the Adjust branch, install receiver data that is blocked or duplicated is
			// dropped without an analytics event.
			if (referrerChannel.length() > 0) {
				if (debugMode) Log.w("WSK:OnlineGameActivity", "[ML] Referrer channel already set! Ignoring Google attribution...");
				return;
			}
			
			boolean exists = false;
			for(ChannelConfig channelConfig : referrerData) {
				if (channelConfig.sourceType == 1) {
					exists = true;
				}
			}
			
			if (exists) {
				if (debugMode) Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Google referrer data alredy defined!");
				return;
			}
			
			ChannelConfig channelConfig = new ChannelConfig(1);
			channelConfig.channelId = channel;
			channelConfig.extra = extra;
			channelConfig.url = url;
			channelConfig.friend = friend;
			channelConfig.source = source;
			channelConfig.referrer = referrer;
			referrerData.add(channelConfig);
			// Kept apart from the channel data because the install event reports the raw referrer
			// whichever source wins.
			installReferrer = referrer;
			applyReferrerData(false);
			
			return;
		}
		
		// PROCESS intent filter: mytracker deeplink
		if (intent != null && intent.getAction().equals("MYTRACKER_ATTRIBUTION")) {
			if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML][MyTracker] Processing MyTracker attribution...");
			
    		Bundle extras = intent.getExtras();
			if (extras == null) return;
			
			String link = ValsarexOnlineGameActivity.getBundleString(extras, "deeplink");
			// The deeplink reported by MyTracker attribution is processed with "attribution" as
			// its source.
			if (link != null) {
				processDeeplink(link, "attribution");
			}
		}
	}
    
    /**
     * Extracts the deeplink from the intent
     * @param intent incoming intent
     * @return deeplink or null
     */
    public String handleDeeplinkIntent(Intent intent) {
    	String result = null;
    	
        if (intent == null) {
            if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} Intent undefined!");
            return result;
        }
        
    	// With MyTracker, its own deeplink handling decides the result and the intent's URI is not
    	// read here.
    	if (GlobalApplication.isMyTrackerSupported()) {
        	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] {handleDeeplinkIntent} Using tracker method...");
        	result = MyTracker.handleDeeplink(intent);
        	return result;
    	}
        
    	String action = intent.getAction();
        if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} Action: " + action);
        
    	Uri uri = intent.getData();
        // Without MyTracker, the deeplink is the intent's data URI as a string, or null when there
        // is none.
        if (uri == null) {
        	if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} App link data (URI) undefined!");
            return result;
        }
        
        result = uri.toString();
        if(debugMode) Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} URI: " + result);
        
        if (intent.getExtras() != null) {
        	if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} Extras: " + intent.getExtras().toString());
        }
        
    	return result;
    }
    
    @Override
    protected void processPageFinished() {
    	super.processPageFinished();
    	
        // Reports whether the JS "start" event came before this load, then clears the flag so the
        // next load starts false.
        if (startPageReached) {
        	processStartPage(true);
        } else {
        	processStartPage(false);
        }
        startPageReached = false;
        
    	// get user
        String pageUserId = getGameUserId();
        // The server parameters are saved only when the game user changes, including the first
        // load after start, when currentUserId is still empty.
        if (pageUserId.equals(currentUserId)) {
            return;
        }
        
		if (debugMode) Log.w("WSK:OnlineGameActivity", "{processPageFinished} User ID changed: "+currentUserId+" => "+pageUserId);
		currentUserId = pageUserId;
		
		// get current project
		String project = getString(net.valsarex.onlinegame.R.string.current_project);
		if (debugMode) Log.i("WSK:OnlineGameActivity", "{processPageFinished} Current project: " + project);
		
		// default session name
		String session = "";
		// A ";" is appended so the last cookie ends like the others for the template; when the
		// session pattern matches several times, the last match wins.
		String cookies = cookieManager.getCookie(siteUrl) + ";";
		Pattern pattern = Pattern.compile(sessionCookieTemplate);
		Matcher matcher = pattern.matcher(cookies);
		while(matcher.find()) {
			session = matcher.group(1);
		}
		// With userIdAsSession set, the game user ID replaces the cookie session.
		if (userIdAsSession) session = getGameUserId();
		if (debugMode) Log.i("WSK:OnlineGameActivity", "{processPageFinished} Current session: " + session);
		
        // save current server parameters
        try {
    		Editor editor = prefs.edit();
    		editor.putString("current_uid", currentUserId);
    		editor.putString("current_pid", project);
    		editor.putString("current_sid", session);
    		editor.putString("current_xid", valsarexSecret);
    		applyEditor(editor);
    	} catch(Exception e) {
    		DebugLog.logError("WSK:OnlineGameActivity", "{processPageFinished} Problem saving current game parameters!", e);
        }
    }
    
    /**
     * Shows the dialog offering the external language version, once
     */
    protected void offerExternalVersion() {
    	if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] {offerExternalVersion}");
    	// Called from openStartUrl and onReferrerTimeout; the flag is cleared first, so only the
    	// earlier of the two shows dialog 302.
    	if (externalOfferPending) {
    		if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] suitableExternalPackage="+externalPackage);
    		externalOfferPending = false;
    		showDialog(302);
    	} else {
    		if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] No external verision to offer");
    	}
    }
    
    /**
     * MyTracker.trackEvent([install])
     */
    protected void sendInstallEvent() {
    	// Sent only from registerAppInstallation, on the first run.
    	if (GlobalApplication.isMyTrackerSupported()) {
        	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending install event...");
        	try {
    			MyTracker.trackEvent("install");
    	    } catch(Exception e) {
    	    	DebugLog.logError("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending install event!", e);
    	    }
        }
    	
    }
    
    /**
     * Called from JS: <b>rate</b>
     * @param extras params
     */
    @Override
    public void processRateEvent(Bundle extras) {
    	if (debugMode) Log.v("WSK:OnlineGameActivity", "[rate] {processRateEvent} Sending rate event!");
    	
    	// Only extras with String values become event parameters; others are skipped.
    	if (extras == null) return;

    	// send event
    	AnalyticsEvent event = new AnalyticsEvent("rate");
    	for(String key : extras.keySet()) {
	    	String value = extras.getString(key);
	    	if (value == null) continue;
    		event.addParam(key, value);
    	}
    	eventTracker.send(event);
    }
    
    /**
     * Adjust.trackEvent([level])
     * @param level game level
     */
    protected void sendLevelEvent(int level) {
    	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] Application event: level="+level);
    	
    	// Adjust tokens are looked up by level, so only levels with a configured "level<n>" token
    	// reach Adjust, while MyTracker gets every level.
    	String token_key = "level" + String.valueOf(level);
    	if (GlobalApplication.isAdjustSupported() && adjustTokens.containsKey(token_key)) {
    		String token = adjustTokens.getString(token_key);
    		if (token != null && token.length() > 0) {
        		if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] Sending Adjust event with token: " + token);
        		try {
	    	    	AdjustEvent event = new AdjustEvent(token);
	    	    	Adjust.trackEvent(event);
        		} catch (Exception e) {
        	    	DebugLog.logError("WSK:OnlineGameActivity", "Problem sending Adjust event!", e);
        		}
    		}
    	}
    	
    	if (GlobalApplication.isMyTrackerSupported()) {
        	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending level event...");
        	try {
    			MyTracker.trackLevelEvent(level, null);
    	    } catch(Exception e) {
    	    	DebugLog.logError("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending level event!", e);
    	    }
        }
    }
    
    /**
     * Adjust.trackEvent([purchase])
     * @param summa purchase price
     * @param currency order currency
     * @param orderId order ID
     */
    protected void sendPurchaseEvent(double summa, String currency, String orderId) {
    	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] Application event: purchase (summa="+summa+"; currency="+currency+"; orderId="+orderId+")");
    	
    	// Without a "purchase" token nothing goes to Adjust; the order ID is attached only when
    	// present.
    	if (GlobalApplication.isAdjustSupported() && adjustTokens.containsKey("purchase")) {
    		String token = adjustTokens.getString("purchase");
    		if (token != null && token.length() > 0) {
        		if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] Sending Adjust event with token: " + token);
        		try {
	    	    	AdjustEvent event = new AdjustEvent(token);
	    	    	event.setRevenue(summa, currency);
	    	    	if (orderId != null && orderId.length() > 0) {
	    	    		event.setOrderId(orderId);
	    	    	}
	    	    	Adjust.trackEvent(event);
        		} catch (Exception e) {
        	    	DebugLog.logError("WSK:OnlineGameActivity", "Problem sending Adjust event!", e);
        		}
    		}
    	}
    }
    
    /**
     * Register current user
     */
    protected void registerUser() {
    	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] Application event: registration");
    	
    	// registerTime comes from preferences in prepareAnalyticsParams, so a registration is
    	// recorded once per installation, not once per session.
    	if (registerTime > 0) {
    		if (debugMode) Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Registration already recorded!");
    		return;
    	}
    	
    	// save registration time
    	registerTime = TimeUtils.getUnixTime();
    	try {
    		Editor editor = prefs.edit();
    		editor.putLong("app_user_register", registerTime);
    		applyEditor(editor);
		} catch (Exception e) {
    		DebugLog.logError("WSK:OnlineGameActivity", "Problem saving registration time!", e);
		}
    	
    	// The tracker's rtime parameter is updated before the "reg" event is sent.
    	eventTracker.put("rtime", String.valueOf(registerTime));
		AnalyticsEvent event = new AnalyticsEvent("reg");
		eventTracker.send(event);

    	// record event to adjust
    	if (GlobalApplication.isAdjustSupported() && adjustTokens.containsKey("reg")) {
    		String token = adjustTokens.getString("reg");
    		if (token != null && token.length() > 0) {
        		if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] Sending Adjust event with token: " + token);
        		try {
	    	    	AdjustEvent adjustEvent = new AdjustEvent(token);
	    	    	Adjust.trackEvent(adjustEvent);
        		} catch (Exception e) {
        	    	DebugLog.logError("WSK:OnlineGameActivity", "Problem sending Adjust event!", e);
        		}
    		}
    	}

    	if (GlobalApplication.isMyTrackerSupported()) {
        	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending registration event...");
        	try {
    			MyTracker.trackRegistrationEvent(getTrackerUserId());
    	    } catch(Exception e) {
    	    	DebugLog.logError("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending MyTracker registration event!", e);
    	    }
        }
    	
    }
    
    @Override
    public void onReferrerTimeout() {
    	if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML] Processing referrer params after waiting...");
		// Once the wait for attribution ends, the channel is chosen from whatever has arrived, the
		// default one if nothing has.
		applyReferrerData(true);
    	offerExternalVersion();
    }
    
    /**
     * Records the first training of the user
     */
    protected void recordTraining() {
    	// Same once-per-installation guard as registerUser, based on the stored training time.
    	if (trainingTime > 0) {
    		if (debugMode) Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Training already recorded!");
    		return;
    	}
    	
    	// save training time
    	trainingTime = TimeUtils.getUnixTime();
    	try {
    		Editor editor = prefs.edit();
    		editor.putLong("app_user_training", trainingTime);
    		applyEditor(editor);
		} catch (Exception e) {
    		DebugLog.logError("WSK:OnlineGameActivity", "Problem saving training time!", e);
		}
    	
    	eventTracker.put("ttime", String.valueOf(trainingTime));
		AnalyticsEvent event = new AnalyticsEvent("training");
		eventTracker.send(event);
		
    	if (GlobalApplication.isMyTrackerSupported()) {
        	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending training event...");
        	try {
    			MyTracker.trackEvent("training");
    	    } catch(Exception e) {
    	    	DebugLog.logError("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending MyTracker training event!", e);
    	    }
        }
    }
    
    /**
     * Language check is disabled
     * @param post repeated check
     */
    @Override
    public void checkLanguages(boolean post) {
    	if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML] (DISABLED) Checking languages... again:" + post);
    }
    
    protected void sendLoginEvent() {
    	if (GlobalApplication.isMyTrackerSupported()) {
    		if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending login event...");
    		try {
    			// Reported from updateVisit with the language-prefixed user ID, once for each new
    			// visit.
    			MyTracker.trackLoginEvent(getTrackerUserId());
    	    } catch(Exception e) {
    	    	DebugLog.logError("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending login event!", e);
    	    }
        }
    }
    
    /**
     * Opens the saved action url, or the purchase page if none
     */
    public void openActionsPage() {
    	// An empty action URL opens the purchase flow instead.
    	String actionUrl = prefs.getString("current_action_url", "");
		if (debugMode) Log.i("WSK:OnlineGameActivity", "{openActionsPage} Action url: " + actionUrl);
    	
		// fix empty
		if (actionUrl.equals("")) {
			hideMenu();
			startPurchase();
			return;
		}

		prepareBrowser();
		setBrowserVisible(true);
		loadUrl(buildUrl(actionUrl));
		hideMenu();
    }
    
    /**
     * Selects the referrer channel from collected data and saves it
     */
    public void applyReferrerData(boolean fixNow) {
    	if (debugMode) Log.d("WSK:OnlineGameActivity", "Processing current referrer data. Final: " + fixNow);
    	
    	// The first saved channel is final; later calls, including forced ones, return here.
    	if (referrerChannel != null && referrerChannel.length() > 0) {
    		if (debugMode) Log.d("WSK:OnlineGameActivity", "Referrer channel already defiled!");
    		return;
    	}
    			
    	// With entries from both sources present there is nothing left to wait for, so the choice
    	// is made at once.
    	if (!fixNow && referrerData.size() == 2) {
    		if (debugMode) Log.d("WSK:OnlineGameActivity", "All referrer data ready!");
    		fixNow = true;
    	}
    	
    	if (!fixNow) {
    		if (debugMode) Log.d("WSK:OnlineGameActivity", "No need to do final referrer define...");
    		return;
    	}
    	
    	// select first available referrer
    	referrerChannel = "";
		referrerExtra = "";
	    referrerUrl = "";
	    referrerFriend = "";
	    referrerSource = "";
	    referrerMethod = "";
    	
		int lastPriority = 0;
    	// Entries with an invalid channel ID are skipped, and the Adjust entry is skipped once
    	// another entry was accepted; a later valid entry overwrites an earlier one. So a valid
    	// install receiver entry wins in either order: [Adjust, install] takes Adjust and then
    	// overwrites it, and [install, Adjust] skips Adjust.
    	for(ChannelConfig channel : referrerData) {
    		if (!channel.isValidChannelId()) {
    			if (debugMode) Log.d("WSK:OnlineGameActivity", "Ignoring referrer channel: "+channel.channelId+" ["+channel.getSourceName()+"]");
    			continue;
    		}
    		if (channel.sourceType == 2 && lastPriority != 0) {
    			if (debugMode) Log.d("WSK:OnlineGameActivity", "Ignoring Adjust because low priority!");
    			continue;
    		}
    		if (debugMode) Log.d("WSK:OnlineGameActivity", "Accepted channel: "+channel.channelId+" ["+channel.getSourceName()+"]");
    		
    		referrerChannel = channel.channelId;
    		referrerExtra = channel.extra;
    		referrerUrl = channel.url;
    		referrerFriend = channel.friend;
    		referrerSource = channel.source;
    		referrerMethod = channel.getSourceName();
    		lastPriority = channel.sourceType;
    	}
    	
    	// last referrer: organic
    	if (referrerChannel.length() == 0) {
	    	referrerChannel = getString(R.string.default_referrer_channel);
			referrerExtra = getString(R.string.default_referrer_extra);
	    	referrerUrl = getString(R.string.default_referrer_url);
	    	referrerFriend = "";
	    	referrerSource = "";
	    	referrerMethod = ChannelConfig.sourceNameOf(0);
	    	if (debugMode) Log.d("WSK:OnlineGameActivity", "Using default channel!");
    	}
    	
    	// save referrer data
		try {
    		Editor editor = prefs.edit();
			editor.putString("referrer_channel", referrerChannel);
			editor.putString("referrer_extra", referrerExtra);
			editor.putString("referrer_url", referrerUrl);
			editor.putString("referrer_friend", referrerFriend);
			editor.putString("referrer_source", referrerSource);
			editor.putString("referrer_method", referrerMethod);
			applyEditor(editor);
		} catch (Exception e) {
    		DebugLog.logError("WSK:OnlineGameActivity", "Can't save referrer params!", e);
		}
    	
		// update referrer
		eventTracker.put("referrer_channel", getReferrerChannel());
		eventTracker.put("referrer_extra", referrerExtra);
		eventTracker.put("referrer_url", referrerUrl);
		eventTracker.put("referrer_friend", referrerFriend);
		eventTracker.put("referrer_source", referrerSource);
		eventTracker.put("referrer_method", referrerMethod);
    }
    
    /**
     * Sends the deeplink event and schedules opening of the linked page
     * @param link deeplink
     * @param mode deeplink source
     */
    public void processDeeplink(String link, String mode) {
    	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Processing deeplink: " + link + " Source: " + mode);
    	
    	// The link is parsed for a "page" query parameter; the deeplink event is sent with or
    	// without one.
    	if (link == null) return;
    	
    	// parse link
	    Uri uri = Uri.parse(link);
	    String page = uri.getQueryParameter("page");
	    
	    // save event
		AnalyticsEvent event = new AnalyticsEvent("deeplink");
		event.addParam("deeplink", link);
		event.addParam("source", mode);
		if (page != null) {
			event.addParam("page", page);
		}
    	eventTracker.send(event);
    	
    	// process deeplink
    	if (page == null) {
    		return;
    	}
    	
    	// save for future purchase events
    	deeplinkPage = page;
    	deeplinkTime = TimeUtils.getUnixTime();
    	
    	// Maps page names to triggers: main 1, profile 2, buy 3, moregames 4, about 5, action 6,
    	// game 7; for example "?page=buy" leads to startPurchase.
    	int pageTrigger = 0;
    	if (page.equals("main")) pageTrigger = 1;
    	if (page.equals("profile")) pageTrigger = 2;
    	if (page.equals("buy")) pageTrigger = 3;
    	if (page.equals("action")) pageTrigger = 6;
    	if (page.equals("moregames")) pageTrigger = 4;
    	if (page.equals("about")) pageTrigger = 5;
    	if (page.equals("game")) pageTrigger = 7;
    	if (pageTrigger == 0) {
    		return;
    	}
    	
    	if (debugMode) Log.v("WSK:OnlineGameActivity", "[MyTracker] Sending self-message for page: " + pageTrigger);
    	// The page opens through handler message 500 after 500 ms, and handleAppMessage keeps
    	// re-posting it until the browser is ready.
    	Message message = Message.obtain();
        message.what = 500;
        message.arg1 = pageTrigger;
        handler.sendMessageDelayed(message, 500);
    }
    
    protected void processStartPage(boolean state) {
    	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML] {processStartPage} Start page=" + state);
    }
    
    /**
     * Registers the application installation
     */
    protected void registerAppInstallation() {
    	if (appInstallRegistered) {
    		if (debugMode) Log.i("WSK:OnlineGameActivity", "{registerAppInstallation} Application already registered!");
    		return;
    	}
    	
    	// Runs from the 50-second message and the play button, so the stored time guards against a
    	// second registration from either path.
    	if (prefs == null) return;
		if (prefs.getLong("app_install_registered", 0) > 0) {
			appInstallRegistered = true;
			if (debugMode) Log.i("WSK:OnlineGameActivity", "{registerAppInstallation} Application already registered!");
			return;
		}
		
		// save event time, appInstall
    	long install_time = TimeUtils.getUnixTime();
    	try {
    		Editor editor = prefs.edit();
    		editor.putLong("app_install_registered", install_time);
    		applyEditor(editor);
    		// The flag is set only when the save did not throw, so a failed save lets a later call
    		// try again.
    		appInstallRegistered = true;
		} catch (Exception e) {
    		DebugLog.logError("WSK:OnlineGameActivity", "Problem saving install time!", e);
		}
    	
    	// After a reinstall or data loss on a later run, the time is stored but no install event
    	// is sent.
    	if (!firstRun) {
			if (debugMode) Log.i("WSK:OnlineGameActivity", "{registerAppInstallation} Skipping [install] event on next run (not first run)!");
			return;
    	}
    	
	    // fix referrer params
		if (referrerChannel.equals("")) {
			if (debugMode) Log.w("WSK:OnlineGameActivity", "WARNING: Referrer params stil undefined!");
			applyReferrerData(true);
		}
		
		// save event (AnalyticsEvent obj)
		AnalyticsEvent event = new AnalyticsEvent("install");
		event.addParam("version_code", String.valueOf(appVersionCode));
		event.addParam("version_extra", versionExtra);
		event.addParam("os_version", android.os.Build.VERSION.RELEASE);
    	event.addParam("sdk", String.valueOf(android.os.Build.VERSION.SDK_INT));
    	event.addParam("brand", android.os.Build.BRAND);
    	event.addParam("model", android.os.Build.MODEL);
		event.addParam("referrer", installReferrer);
		
    	// save event (eventTraker variable)
		eventTracker.put("itime", String.valueOf(install_time));
		eventTracker.put("referrer_source", referrerSource);
		eventTracker.put("referrer_channel", getReferrerChannel());
		eventTracker.put("referrer_extra", referrerExtra);
		eventTracker.put("referrer_url", referrerUrl);
		eventTracker.put("referrer_friend", referrerFriend);
		eventTracker.put("referrer_method", referrerMethod);
		eventTracker.send(event);
		
		// MyTracker: send install event
    	sendInstallEvent();
    }
    
    /**
     * Save current language & update game params
     * @param lang current language
     */
    protected void saveLanguage(String lang) {
    	if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML] Save current language:" + lang);
    	// The field and the "lang" preference both change; the UI locale is left to setLocale.
    	currentLang = lang;
		try {
			Editor editor = prefs.edit();
			editor.putString("lang", lang);
			applyEditor(editor);
		} catch (Exception e) {
    		DebugLog.logError("WSK:OnlineGameActivity", "[ML] Problem saving current language!", e);
		}
		
		// update account prefix
		prepareGameParams();
		
	    if (GlobalApplication.isMyTrackerSupported()) {
	    	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Setup language...");
	    	try {
		    	MyTrackerParams params = MyTracker.getTrackerParams();
		    	params.setLang(currentLang.toUpperCase());
		    } catch(Exception e) {
		    	DebugLog.logError("WSK:OnlineGameActivity", "[ML][MyTracker] Problem setup language!", e);
		    }
	    }
    }
    
    /**
     * Applies the language to the app resources
     * @param lang language code
     */
    protected void setLocale(String lang) {
    	if(debugMode) Log.i("WSK:OnlineGameActivity", "[ML] Set locale language: " + lang);

    	// The Java Locale class and Android resource folders use the older code "in" for
    	// Indonesian, so "id" is mapped first; with updateGameLang set, uiLanguage then becomes
    	// "IN", not "ID".
    	if (lang.equals("id") || lang.equals("ID")) {
    		lang = "in";
    		if (debugMode) Log.w("WSK:OnlineGameActivity", "[ML] Locale language changed: " + lang);
    	}
    	
    	try {
		    Locale locale = new Locale(lang);
	        Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.setToDefaults();
	        // Configuration.setLocale exists only from API 17; older versions set the public
	        // locale field.
	        if (Build.VERSION.SDK_INT < 17) {
	        	if(debugMode) Log.w("WSK:OnlineGameActivity", "[ML] Using old way to set locale!");
	        	config.locale = locale;
	        } else {
				config.setLocale(locale);
	        }
	        // Updates only this context's resources, which is why the language is reapplied in
	        // initUI, onResume and after the purchase screen.
	        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    	} catch(Exception e) {
    		DebugLog.logError("WSK:OnlineGameActivity", "[ML] Problem setting locale language!", e);
    	}
    	
    	if (updateGameLang) {
    		uiLanguage = lang.toUpperCase();
    	}
    }
    
    @Override
    protected String getGameChannel() {
		String result = super.getGameChannel();
		
		// Polish uses a fixed channel value in place of the superclass's.
		if (currentLang.equals("pl")) {
			result = "20718";
			if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML] Game channel corrected:" + result);
		}
		
		return result;
	}
    
    /**
     * Overrided: save "moregames" event
     */
    @Override
    public void mainMenuMoreClick(View view) {
    	super.mainMenuMoreClick(view);
		
		AnalyticsEvent event = new AnalyticsEvent("moregames");
    	eventTracker.send(event);
    }
    
    /**
     * Overrided: for install event
     */
    @Override
    public void mainMenuPlayClick(View view) {
    	super.mainMenuPlayClick(view);
    	// Pressing play can register the install before the 50-second message does.
    	registerAppInstallation();
    }
    
    /**
     * Overrided: switch activity "preferences ML"
     */
    @Override
    public void mainMenuPreferencesClick(View view) {
		if (debugMode) Log.i("WSK:OnlineGameActivity", "[ML] Menu button: Preferences (overrided)");
		// Request code 100 is handed to onActivityResult when the preferences screen closes.
		startActivityForResult(new Intent(this, PreferencesML.class), 100);
    }
    
    @Override
    public String getGameUserId() {
    	String result = "0";

    	// With the JS user ID enabled, the superclass's ID is never used; an empty or null JS ID
    	// becomes "0", which updateVisit treats as no user.
    	if (jsUserIdEnabled) {
    		result = (jsUserId == null || jsUserId.equals("") ? "0" : jsUserId);
    		if (debugMode) Log.d("WSK:OnlineGameActivity", "Game user ID (by js-event): " + result);
    		return result;
    	}
    	
    	// super
    	result = super.getGameUserId();
    	return result;
    }
    
    /**
     * Custom process
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// ML: update language after purchase activity
		if (requestCode == PURCHASE_REQUEST_CODE) {
			// The purchase screen can leave other resources active, so the stored language is
			// applied again before the superclass handles the result.
			if (debugMode) Log.i("WSK:OnlineGameActivity", "{onActivityResult} Updating locale after purchase activity! @{ValsarexOnlineGameWithBillingMLActivity}");
    		setLocale(currentLang);
		}
	    	    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
	 * Ovveride to add new dialog
	 * @param id dialog id
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// IDs the superclass knows come back from it; this class adds 301 and 302 and returns null
		// for any other ID.
		Dialog result = super.onCreateDialog(id);
		if (result != null) return result;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
	    switch (id) {
	    
	    case 301:
        	// Titles are built in localeList order, so the clicked index points at the matching
        	// LocaleItem.
        	List<String> titles = new ArrayList<String>();
	        Iterator<LocaleItem> it = localeList.iterator();
			while(it.hasNext()) {
				LocaleItem item = it.next();
				titles.add(item.title);
			}
			
		    builder
	    	.setTitle(R.string.ml_select_language_title)
	    	.setNegativeButton(R.string.ml_button_cancel, null)
		    .setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int item) {
		    		if (debugMode) Log.i("WSK:OnlineGameActivity", "Language index selected: " + item);
		    		// Picking the current language does nothing.
		    		if (item >= localeList.size()) return;
		    		LocaleItem locale = localeList.get(item);
		    		if (currentLang.equals(locale.code)) {
		    			return;
		    		}
		    		
		    		selectedLang = locale.code;
		    		selectedLangName = locale.title;
		    		selectedLangPackage = locale.packageName;
		    		
		    		// show dialog: select locale
		    		if (selectedLangPackage.length() > 0) {
		    			// external version
			    		new AlertDialog.Builder(ValsarexOnlineGameWithBillingMLActivity.this)
				    	.setTitle(R.string.ml_change_language_title)
				    	.setMessage(buildDialogMessage(selectedLang, selectedLangName))
				    	.setNegativeButton(R.string.ml_button_cancel, null)
				    	.setPositiveButton(R.string.ml_button_ok, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int which) {
				    			openPackage(selectedLangPackage);
				    		}
				    	})
		        		.create().show();
		    		} else {
		    			// internal version
				        new AlertDialog.Builder(ValsarexOnlineGameWithBillingMLActivity.this)
				    	.setTitle(R.string.ml_change_language_title)
				    	.setMessage(R.string.ml_change_language_message)
				    	.setNegativeButton(R.string.ml_button_cancel, null)
				    	.setPositiveButton(R.string.ml_button_ok, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int which) {
						        // setLocale runs first so uiLanguage holds the new value when the
						        // push subscription reads it; saveLanguage then stores the
						        // language and switches the account keys.
						        setLocale(selectedLang);
				    			saveLanguage(selectedLang);
				    			
				    			// update push notifications
				    			if (pushEnabled) {
				    				getPushManager().updateSubscription(1, uiLanguage);
				    			}
				    			
						        // recreate() exists only from API 11; older versions restart by
						        // finishing and starting the same intent.
						        if (Build.VERSION.SDK_INT < 11) {
									if (debugMode) Log.w("WSK:OnlineGameActivity", "Using ald way to restart activity!...");
						            Intent ml_intent = getIntent();
						            finish();
						            startActivity(ml_intent);
						        } else {
									if (debugMode) Log.w("WSK:OnlineGameActivity", "Recreating activity!...");
						            recreate();
						        }
				    		}
				    	})
		        		.create().show();
		    		}
		    	}
		    });
		    Dialog dialog = builder.create();
		    
	    	return dialog;
	    	
	    case 302:
	    	builder
	    	.setTitle(R.string.ml_external_version_title)
	    	.setMessage(buildDialogMessage(externalLang, externalTitle))
	    	.setNegativeButton(R.string.ml_button_cancel, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			showMessage(R.string.ml_external_version_declined);
	    		}
	    	})
	    	.setPositiveButton(R.string.ml_button_ok, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			openPackage(externalPackage);
	    		}
	    	})
    		.setCancelable(false);
	    	Dialog externalDialog = builder.create();
	    	return externalDialog;
	    }
		return null;
	}
	
	@Override
    protected void onDestroy() {
		if (debugMode) Log.d("WSK:OnlineGameActivity", "[onDestroy]");
		// The tracker is released before the superclass shutdown; it is null if processBasePrepare
		// never ran.
		if (eventTracker != null) eventTracker.release();
        super.onDestroy();
    }
    
	@Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        try {
        	// Deeplinks arriving while the activity exists are handled here with source
        	// "onNewIntent"; failures are logged and do not reach the caller.
        	String ml_deeplink = handleDeeplinkIntent(intent);
        	if (ml_deeplink != null) {
        		processDeeplink(ml_deeplink, "onNewIntent");
        	}
        } catch(Exception e) {
        	DebugLog.logError("WSK:OnlineGameActivity", "[ML] {onNewIntent} Problem processing with deeplink!", e);
        }
    }
    
	@Override
	protected void onPause() {
    	super.onPause();
    	
    	// Adjust
    	try {
    		// The Adjust pause and resume calls follow the activity lifecycle and run only when
    		// Adjust is supported.
    		if (GlobalApplication.isAdjustSupported()) {
	    		Adjust.onPause();
    		}
    	} catch(Exception e) {
    		DebugLog.logError("WSK:OnlineGameActivity", "Problem calling Adjust method {onPause}!", e);
        }
		
	}
	
	@Override
	protected void onResume() {
    	super.onResume();
        
        // Adjust
    	try {
	    	if (GlobalApplication.isAdjustSupported()) {
	    		Adjust.onResume();
	    	}
    	} catch(Exception e) {
    		DebugLog.logError("WSK:OnlineGameActivity", "Problem calling Adjust method {onResume}!", e);
        }
    	if(debugMode) Log.d("WSK:OnlineGameActivity", "{onResume} Trying to fix language locale...");
        // Applies the stored language again on each resume, since the resources may have been
        // reset while paused.
        setLocale(currentLang);
	}
	
	@Override
	protected void initUI() {
		if (debugMode) Log.d("WSK:OnlineGameActivity", "[ML] {initUI} Preparing locale...");
		// The locale is set before the superclass builds the UI, so the views load strings in the
		// chosen language.
		setLocale(currentLang);
		super.initUI();
	}
	
	/**
	 * Saves the visit event once per day and user
	 */
	@Override
	protected void updateVisit(boolean fix) { // only 1-per-day
    	super.updateVisit(fix);
    	
    	// update UserID
    	eventTracker.put("uid", getGameUserId());
    	
    	if (GlobalApplication.isMyTrackerSupported()) {
        	if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Setup user ID...");
        	try {
    	    	MyTrackerParams params = MyTracker.getTrackerParams();
    	    	params.setCustomUserId(getTrackerUserId());
    	    } catch(Exception e) {
    	    	DebugLog.logError("WSK:OnlineGameActivity", "[ML][MyTracker] Problem setup user ID!", e);
    	    }
        }
    	
    	if (prefs == null) return;
    	
    	// load last persistent data if empty
    	if (lastVisitDate.length() == 0) {
			lastVisitDate = prefs.getString("last_visit_date", "");
			lastVisitTime = prefs.getString("last_visit_time", "");
			lastVisitUser = prefs.getString("last_visit_user", "");
    	}
    	
    	// Nothing past this point runs when the cookies of the current page cannot be parsed.
    	if (!parseCookies(currentUrl, "{ParseCookies} (lastUrl)")) return;
    			
		// fix current app time/date
		Calendar cal = Calendar.getInstance();
		long timeInMillis = cal.getTimeInMillis();
		// The integer division has already dropped the milliseconds, so the value is whole epoch
		// seconds.
		long timeInSeconds = Math.round(timeInMillis/1000);
		
		// Calendar months count from 0, hence the +1; the date is yyyyMMdd in local time.
		String curDate = String.format("%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		// A visit counts when the day or the user differs from the last one recorded.
		if (!curDate.equals(lastVisitDate) || !getGameUserId().equals(lastVisitUser)) {
			// With no real user or no registered install, the function returns without recording
			// anything, so a later call can still report the visit.
			if (getGameUserId().equals("") || getGameUserId().equals("0") || !appInstallRegistered) {
				return;
			}
			
			if (debugMode) Log.d("WSK:OnlineGameActivity", "New visit: " + curDate + " = " + timeInSeconds + " / " + timeInMillis +" User="+gameUidValue);
			lastVisitDate = curDate;
			lastVisitTime = String.valueOf(timeInSeconds);
			lastVisitUser = getGameUserId();
			try {
				Editor editor = prefs.edit();
				editor.putString("last_visit_date", lastVisitDate);
				editor.putString("last_visit_time", lastVisitTime);
				editor.putString("last_visit_user", lastVisitUser);
				applyEditor(editor);
			} catch (Exception e) {
        		DebugLog.logError("WSK:OnlineGameActivity", "Problem saving last date!", e);
			}
			
			AnalyticsEvent event = new AnalyticsEvent("visit");
	    	eventTracker.send(event);
	    	sendLoginEvent();
		}
		
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onPurchaseDone(Bundle bundle, String pJson, String pSignature) {
		super.onPurchaseDone(bundle, pJson, pSignature);
		
		if (debugMode) Log.i("WSK:OnlineGameActivity", "Sending purchase event...");
    	final AnalyticsEvent event = new AnalyticsEvent("purchase");
    	
    	String productId = "unknown";
    	if (bundle != null) {
	    	final Set<String> keys = bundle.keySet();
	        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
	            final String key = iterator.next();
	            // The SKU details JSON is left out of the event parameters and passed only to
	            // MyTracker below; each other extra becomes "purchase_<key>".
	            if (key.equals("json_sku_details")) continue; // skip this key value
	            String paramKey = "purchase_" + key;
	            String paramValue = ValsarexOnlineGameActivity.getBundleString(bundle, key);
	            if (debugMode) Log.i("WSK:OnlineGameActivity", "Purchase param: " + paramKey + "=" + paramValue);
	            event.addParam(paramKey, paramValue);
	            if (key.equals("productId")) productId = paramValue;
	        }
    	}
    	
    	// add deeplink into purchase event
    	if (deeplinkPage.length() > 0 && deeplinkTime > 0) {
            // The page is credited when the purchase comes within 3600 seconds of the deeplink;
            // 1200 seconds after it gives dl_page and dl_interval=1200, while 4000 seconds gives
            // neither.
            long deep_delta = TimeUtils.getUnixTime() - deeplinkTime;
            if (deep_delta < 60*60*1) { // 1 hour
		    	if (debugMode) Log.i("WSK:OnlineGameActivity", "Purchase deeplink page: " + deeplinkPage);
		    	event.addParam("dl_page", deeplinkPage);
		    	event.addParam("dl_interval", String.valueOf(deep_delta));
            }
    	}
    	
    	eventTracker.send(event);
    	
    	// Adjust tracking
        String orderSumma = ValsarexOnlineGameActivity.getBundleString(bundle, "server_price"); // price
        String orderCurrency = "USD";
        String orderId = ValsarexOnlineGameActivity.getBundleString(bundle, "order_id");
        double summaValue = 0;
        try {
        	if (!orderSumma.equals("")) {
        		summaValue = Double.parseDouble(orderSumma);
        	}
        } catch (Exception e) {
        	DebugLog.logError("WSK:OnlineGameActivity", "Problem parsing price value!", e);
        }
        sendPurchaseEvent(summaValue, orderCurrency, orderId);
        
        // send MyTracker event
        if (GlobalApplication.isMyTrackerSupported()) {
			if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending purchase event...");
			try {
				String purchaseSkuDetails = bundle.getString("json_sku_details", "");
				if (debugMode) Log.i("WSK:OnlineGameActivity", "# purchaseSkuDetails = " + purchaseSkuDetails);
				if (debugMode) Log.i("WSK:OnlineGameActivity", "# purchaseJson = " + pJson);
				if (debugMode) Log.i("WSK:OnlineGameActivity", "# purchaseSignature = " + pSignature);
				// Both JSON strings must parse; empty SKU details make the JSONObject constructor
				// throw, which is logged and skips only this call.
				MyTracker.trackPurchaseEvent(new JSONObject(purchaseSkuDetails), new JSONObject(pJson), pSignature);
			} catch(Exception e) {
				DebugLog.logError("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending purchase event!", e);
			}
			
			if (debugMode) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending custom purchase event...");
			try {
				// A custom event named after the product ID follows, or "purchase_unknown" when
				// the bundle had none.
				MyTracker.trackEvent("purchase_"+productId);
			} catch(Exception e) {
				DebugLog.logError("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending custom purchase event!", e);
			}
		}
	}
	
	@Override
	protected void handleAppMessage(Message msg) {
		if(msg.what == 300) {
			// Message 300 is the delayed install registration posted from prepareAnalyticsParams.
			registerAppInstallation();
			return;
		}
		
		// 500 = open deeplink page
		if (msg.what == 500) {
			int page_trigger = msg.arg1;
			// Until the browser is ready, not waiting and a page has loaded, the message is
			// re-posted every 500 ms with the same trigger. No retry limit applies.
			// A finishing activity drops it.
			if (isFinishing()) return;
			if (!browserReady || waiting || !pageLoaded) {
	    		if (debugMode) Log.v("WSK:OnlineGameActivity", "[MyTracker] Need to resend self-message for page: " + page_trigger);
				
		    	Message message = Message.obtain();
		        message.what = 500;
		        message.arg1 = page_trigger;
		        handler.sendMessageDelayed(message, 500);
		        return;
			}
        	
        	if(debugMode) Log.v("WSK:OnlineGameActivity", "[MyTracker] Processing open deeplink-page: " + page_trigger);
        	
        	// Triggers 1 (main) and 7 (game) both press the browser's home button.
        	if (page_trigger == 1 || page_trigger == 7) {
        		hideMenu();
				ImageButton btn = findViewById(R.id.browser_button_home);
				BrowserButtonClick(btn);
        	}
        	
        	if (page_trigger == 2) {
        		hideMenu();
				ImageButton btn = findViewById(R.id.browser_button_profile);
				BrowserButtonClick(btn);
        	}
        	
    		if (page_trigger == 3) {
    			hideMenu();
    			startPurchase();
    		}
    		
    		if (page_trigger == 4) {
    			hideMenu();
    			mainMenuMoreClick(null);
    		}
    		
    		if (page_trigger == 5) {
        		hideMenu();
    			showPage(false);
    		}
    		
    		// The actions page hides the menu itself, so it is not hidden here.
    		if (page_trigger == 6) {
    			openActionsPage();
    		}
    		
        	return;
        }
		
		// Message codes other than 300 and 500 go to the superclass.
		super.handleAppMessage(msg);
	}
	
}
