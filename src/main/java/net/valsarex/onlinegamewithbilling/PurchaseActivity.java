/*
 * Runs the store purchase flow for a game screen and falls back to a wallet web page when the
 * store path is not used or does not succeed. startPurchase starts StartPurchaseTask, which reads
 * a session id from the site cookie, asks the server for the user id and promo data, and then
 * opens ValsarexOnlineGamePurchaseActivity with all settings packed into intent extras.
 * onActivityResult maps that screen's result code to a follow-up: the fallback page, an order or
 * promo URL, a support email, or a warning. Any purchase log returned with the result is uploaded
 * by SendPurchaseLogTask through sendLogTask, which retries every minute while the network is
 * down.
 */
package net.valsarex.onlinegamewithbilling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.valsarex.onlinegame.ValsarexOnlineGameActivity;
import net.valsarex.onlinegame.util.ApiRequest;
import net.valsarex.onlinegame.util.NetworkUtil;
import shared.util.debug.DebugLog;

public class PurchaseActivity extends ValsarexOnlineGameActivity {

    /**
     * Request code for the purchase screen; onActivityResult acts on the result codes only when
     * this value comes back.
     */
    protected static final int PURCHASE_REQUEST_CODE = 101;

	protected String valsarexUrl;
	protected String valsarexProject;
	/**
	 * Passed to ApiRequest.setServer by both the user lookup and the log upload, and copied into
	 * the notify bundle for the purchase screen.
	 */
	protected String valsarexSecret = "";

    /**
     * Set in onCreate: true on API level 8 or higher, but forced to false when otherPaymentsOnly
     * is set, so startPurchase goes straight to the fallback page.
     */
    protected boolean billingEnabled = false;
    
    String billingKey = "mIIBIjAqBgkqhkiG9w0BAQErAAOeAQ8AMIwBCgKCAQEArA1bEKwUrSTDAbzDot+Wr3l+lTo1JHywosOroCWTptyr2zoe+KpVvFIUwPRX7c7e9oQ1Tt7eEuwNYyrZJDFSLXVUMewy6R/M5CNwr9p5QyGOBYIPTUei6Aogp9FrcQjqaPHRDvDdeM0dM2/02Or+bhSgrxHlKe26XCCYWd+wrWmn6cIbqwyeOku/ptCgrXtqEZRgDu2gq/jc69O7phMJYsxj2EtEUdFs35ldQhD/g7yMsX2mKh0VRw69wJdqi5wtHGS8CCa8h+ssFU83p8KWbzf7zPLWlFzJtg4xeSHt2+/f0LMrtYE3dhJlyzV3pBCswVMEeSIuDhaXUnfgtjo7lQIDAQAB";
    /**
     * Empty until a user lookup succeeds, then holds transformExtra of
     * "uid##channel##referrerExtra". onPreExecute clears it before each lookup so a failed attempt
     * never passes an old value on.
     */
    protected String extraData = "";

	protected String session = "";

	/**
	 * The action and personal fields are overwritten from the server reply on every successful
	 * lookup and read again in onActivityResult when the purchase screen asks for the action or
	 * personal URL.
	 */
	protected String actionText = "";
	protected String actionNotify = "";
	protected String actionUrl = "";
	protected String actionLast = "";
    
    protected String personalText = "";
    protected String personalUrl = "";
    
	protected boolean logEnabled = false;
	protected boolean testEnabled = true;
	/**
	 * Only with debugMode also on, fills placeholder promo values when the server sends no action
	 * text, so the promo layout can be seen.
	 */
	protected boolean debugPromo = false;
	/**
	 * Log text returned by the purchase screen; SendPurchaseLogTask clears it once an upload
	 * counts as finished.
	 */
	protected String purchaseLog = "";

	/**
	 * Set while a log upload task is running so that a second task started by sendLogTask returns
	 * early.
	 */
	protected boolean logSending = false;
	
	/**
	 * Both read from config in onCreate: the item list goes to the purchase screen and the wallet
	 * URL is the fallback page.
	 */
	private String itemsList;
	private String walletUrl;
    protected boolean otherPaymentsDisabled = false;
    /**
     * Set by the user lookup from the server's "old" value. It is forced back to false in social
     * network mode.
     */
    protected boolean oldUser = false;
    protected boolean userIdAsSession = false;


    /**
     * Hook applied to the extra data string before it is stored; this version returns its input
     * unchanged.
     */
    protected String transformExtra(String incoming)
    {
        return incoming;
    }
	
	/**
	 * Builds the email body: header, a separator line, then platform, package, version, GUID and
	 * user id. sendSupportEmail adds the closing separator.
	 */
	protected String buildSupportText()
	{

        String res = getString(R.string.support_text_header);

        res += "\n\n" + "\n==============================================\n";

        res += getString(R.string.support_text_info) + "\n"; 
        
        res += "Platform: Android" + "\n";
        res += "App package: " + appPackage + "\n";
        res += "App version: " + appVersionName + " (" + appVersionCode + ")\n";
        res += "GUID: " + guid + "\n";
        
        String user = getGameUserId();
        res += "User: " + user + "\n";
        
        return res;
	}

	protected String buildSupportSubject()
	{
		
        String res = getString(R.string.support_subject);

        res += " (" + getGameUserId() + "@" + appPackage + ")";
        
        return res;
	}

    protected void sendSupportEmail() {
    	String subject = buildSupportSubject();
    	String text = buildSupportText();
    	
    	text += "==============================================\n";
    	String supportEmail = getString(R.string.support_email);
    	
    	if(debugMode) Log.i("WSK:OnlineGameActivity", "Support message subject: " + subject);
    	if(debugMode) Log.i("WSK:OnlineGameActivity", "Support message text: " + text);
    	
        try {
            // The message/rfc822 type narrows the chooser to mail apps. Any failure to start the
            // chooser is only logged, so the game screen stays as it is.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});

            startActivity(Intent.createChooser(emailIntent, getString(R.string.support_chooser_title)));

        } catch (Exception ex) {
            DebugLog.logError("WSK:OnlineGameActivity","Can't start support intent!",ex);
        }
	}

	protected void requestSupport()
	{
		if(debugMode) Log.d("WSK:OnlineGameActivity", "{requestForSupport}");

		// Asks before leaving the game. Only OK opens the email; Cancel has no listener and just
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle(R.string.support_dialog_title);
        builder.setMessage(R.string.support_dialog_message);

		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {           
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	sendSupportEmail();
	            }
	        });

        builder.setNegativeButton(R.string.button_cancel, null);

        AlertDialog alert = builder.create();
        alert.show();
		
	}


    /**
     * Tells whether payment methods other than the store may be used, and so whether the wallet
     * fallback is allowed. The checks run in order: otherPaymentsOnly wins and gives true, then a
     * disabled flag gives false, then a flagged old user gives true. Any other user gets false, so
     * a new user with nothing set has no fallback.
     */
    protected boolean isBillingAvailable()
    {
    	if(otherPaymentsOnly)
    		return true;
        if (otherPaymentsDisabled)
            return false;

        if (oldUser)
            return true;

        return false;
    }


    public void startPurchase ()
    {
        if (debugMode) Log.i("WSK:OnlineGameActivity", "Purchase items via Google Wallet...");

        // With store billing off, the wallet page is used at once and no session lookup or network
        // check happens.
        if (!billingEnabled)
        {
        	startFallbackPurchase();
            return;
        }
        
        //Check current key
        String key = getBillingKey(billingKey);
        // getBillingKey in this class ignores its argument and returns an empty string, so a
        // subclass override must provide the key. With an empty key the warning is shown, and the
        // purchase still continues.
        if(key.equals(""))
        {
    		showWarning("WARNING: Billing key invalid!");
        }
        
        if(!NetworkUtil.isConnected(this)) {
	            showError(R.string.no_network);
            	return;
             }
        
        // The network check comes first, so the task starts only when a connection is up.
        new StartPurchaseTask().execute();
        
    }

    
    /**
     * Hooks for subclasses. The icons value and the key go into the purchase intent, and
     * configurePurchaseIntent runs last on the finished intent before it is sent.
     */
    protected String getIconsParam()
    {
    	return "";
    }

    protected String getBillingKey(String key)
    {
    	return "";
    }
    
    protected void configurePurchaseIntent(Intent intent)
    {
    	
    }
    
    protected void openPurchaseActivity()
    {
    	// Every setting the purchase screen needs travels as an intent extra. Server details go in
    	// a nested "notify" bundle.
    	Intent intent = new Intent(PurchaseActivity.this, ValsarexOnlineGamePurchaseActivity.class);
    	
    	intent.putExtra("title", getConfigString(R.string.purchase_title, "Purchase"));
    	intent.putExtra("app_name", getConfigString(R.string.app_name, "Dawap"));
    	intent.putExtra("icon", R.drawable.icon);
    	intent.putExtra("items", itemsList);
    	intent.putExtra("key", getBillingKey(billingKey));
    	intent.putExtra("extra", extraData);
    	intent.putExtra("action_text", actionText);
    	intent.putExtra("action_notify", actionNotify);
    	intent.putExtra("action_url", actionUrl);
    	intent.putExtra("action_last", actionLast);
    	intent.putExtra("personal_text", personalText);
    	intent.putExtra("personal_url", personalUrl);
        intent.putExtra("test_enabled", testEnabled);
        intent.putExtra("log_enabled", logEnabled);

    	// "other_disabled" is "1" when isBillingAvailable is false, so the purchase screen hides
    	// other payment methods in exactly the cases where startFallbackPurchase would refuse.
    	String billingDisabledStr = "0";
    	if(!isBillingAvailable())
    		billingDisabledStr = "1";
    	
    	intent.putExtra("other_disabled", billingDisabledStr);
    	
   		intent.putExtra("icons", getIconsParam());
    	
    	Bundle notifyBundle = new Bundle();
    	notifyBundle.putString("valsarex_url", valsarexUrl);
    	notifyBundle.putString("valsarex_project", valsarexProject);
    	notifyBundle.putString("valsarex_secret", valsarexSecret);
    	notifyBundle.putString("app_name", appPackage);
    	notifyBundle.putString("app_version", appVersionName + " (" + appVersionCode + ")");
    	
    	//Some extra info
    	String info = "";
    	// Builds "channel=C;extra=E;params=;url=U" with the referrer URL URL-encoded. For channel
    	// "ads" and extra "x" it starts "channel=ads;extra=x;params=;url=".
    	String channel = getReferrerChannel();
    	info += "channel=" + channel + ";";

    	info += "extra=" + referrerExtra + ";";
    	info += "params=" + ";";
    	
    	info += "url=" + URLEncoder.encode(referrerUrl);
    	
    	notifyBundle.putString("app_info", info);
    	
    	intent.putExtra("notify", notifyBundle);

    	intent.putExtra("debug", debugMode);
        intent.putExtra("guid", guid);

    	// Runs after all standard extras are set, so a subclass can overwrite any of them.
    	configurePurchaseIntent(intent);
    	
        startActivityForResult(intent, PURCHASE_REQUEST_CODE);
        
        // Picks which promo to remember: personal text is checked second, so it replaces the
        // action text when both are set. With action "A" and personal "P", "P" and personalUrl are
        // saved.
        String currentAction = "";
        String currentActionUrl = "";
        if(actionText.length()>0)
        {
        	currentAction = actionText;
        	currentActionUrl = actionUrl;
        }
        if(personalText.length()>0)
        {
        	currentAction = personalText;
        	currentActionUrl = personalUrl;
        }
        if(currentAction.length()>0)
        {
        	if(debugMode) Log.d("WSK:OnlineGameActivity", "Saving current action text: " +currentAction);
            SharedPreferences.Editor e;

			// A failure to save the promo is only logged; the purchase screen has already been
			// started at this point.
			try {
	            e = prefs.edit();
	            e.putString("current_action", currentAction);
	            e.putString("current_action_url", currentActionUrl);
			    this.applyEditor(e);
			} catch (Exception ex) {
				DebugLog.logError("WSK:OnlineGameActivity","Problem saving current action text!",ex);
			}
        }
    	
    }
    
	/**
	 * Returns true when the wallet page was loaded and false when other payments are not allowed;
	 * callers use false to decide whether to show an error. When not allowed, the main page is
	 * reloaded only if a personal promo text exists with no URL.
	 */
	public boolean startFallbackPurchase()
	{
		
        if (!isBillingAvailable())
        {
            if (debugMode) Log.i("WSK:OnlineGameActivity", "Other payment methods are disabled!");
        	
        	if(!personalText.equals("") && personalUrl.equals(""))
        	{
        		if (debugMode) Log.i("WSK:OnlineGameActivity", "Redirect to main because of activated personal action!");
				loadUrl(buildUrl(mainUrl));
        	}
        	
        	return false;
        }
        else
        {
			loadUrl(buildUrl(walletUrl));
        	return true;
        }

	}

    /**
     * Empty hook for subclasses, called after a finished purchase and on a PURCHASE_DONE
     * broadcast.
     */
    protected void onPurchaseDone(Bundle bundle, String purchase, String signature)
    {
        if (debugMode) Log.i("WSK:OnlineGameActivity", "Purchase done event");
    }

    /**
     * Looks up the user for the current session and stages the server's promo values. onPreExecute
     * prepares the request on the UI thread, doInBackground runs the network call, and
     * onPostExecute copies the results into the activity fields. If preparation stops early,
     * started stays false and the other two steps do nothing.
     */
    class StartPurchaseTask extends AsyncTask<Void, Void, Boolean> 
    {
    	boolean started = false;
        boolean disableOldUser = false;
        String sessionId = "";
        String userId = "";
    	private ApiRequest requestHelper;
        
    	String fetchedActionText = "";
    	String fetchedActionNotify = "";
    	String fetchedActionLast = "";
    	String fetchedActionUrl = "";
    	
    	String fetchedPersonalText = "";
    	String fetchedPersonalUrl = "";

    	boolean fetchedLogEnabled = false;
    	
        @Override
        protected void onPreExecute() {
    		if (debugMode) Log.d("WSK:OnlineGameActivity", "{AsyncStartPurchase.onPreExecute}");
    		
    		// A ";" is appended after the cookie string before matching. The loop keeps the last
    		// match, so a later session cookie wins. With the default template, "a=1;
    		// PHPSESSID=abc123" gives "abc123".
    		String contentCookie = cookieManager.getCookie(siteUrl) + ";";

        	Pattern pattern_session = Pattern.compile(sessionCookieTemplate);
        	Matcher matcher_session = pattern_session.matcher(contentCookie);

        	while(matcher_session.find())
        	{
        		sessionId = matcher_session.group(1);
        	}
    		
    		if (debugMode) Log.i("WSK:OnlineGameActivity", "template: " + sessionCookieTemplate);
    		if (debugMode) Log.i("WSK:OnlineGameActivity", "cookie: (hidden)");
    		if (debugMode) Log.i("WSK:OnlineGameActivity", "session: " + (sessionId.equals("") ? "(none)" : "(found)"));
    		// When configured, the game user id replaces whatever the cookie gave.
    		if(userIdAsSession)
    		{
    			sessionId = getGameUserId();
        		if (debugMode) Log.i("WSK:OnlineGameActivity", "Using user ID as session: " + sessionId);
    		}
    		
    		// With no session the purchase cannot be tied to a user, so the flow ends with an
    		// error and the main page loads.
    		if(sessionId.equals("")) {
	            showError(R.string.purchase_failed);

	            loadUrl(mainUrl);
	            return;
             }
    		
	        // A process already waiting blocks a second lookup. started stays false, so this task
	        // ends quietly.
	        if(waiting)
	        {
	    		if (debugMode) Log.w("WSK:OnlineGameActivity", "Already waiting for process! id="+waitingId);
	    		return;
	        }
            else
	        {
            	startWaiting(20);
	        }

            extraData = "";
            session = "";
    		
    		// Read here on the UI thread and used in doInBackground to clear oldUser.
    		disableOldUser = isSocialNetworkMode();

            requestHelper = new ApiRequest(getApplicationContext());
            requestHelper.debug = debugMode;
            requestHelper.setServer(valsarexUrl, valsarexProject, valsarexSecret);
            
            started = true;
            
            showProgress();
        }
    	
		@Override
		protected Boolean doInBackground(Void... params) {
			if(debugMode) Log.d("WSK:OnlineGameActivity", "{AsyncStartPurchase.doInBackground} startProcess="+started);
			if(!started) return false;
            
			// Sends action "user" with the session id. Both a failed request and a reply with
			// errors give false, and onPostExecute then tries the fallback page.
			requestHelper.setAction("user");
        	
        	requestHelper.addParam("session", sessionId);

        	requestHelper.execute();
        	
        	if(!requestHelper.success)
        	{
        		return false;
        	}
        	
        	if(requestHelper.errorCount > 0)
        	{
        		return false;
        	}
        	else
        	{
        		userId = requestHelper.getValue("uid");

                if(debugMode) Log.i("WSK:OnlineGameActivity", "=> UID: " + userId);

                fetchedActionText = requestHelper.getValue("action_text");
        		fetchedActionNotify = requestHelper.getValue("action_notify");
        		fetchedActionUrl = requestHelper.getValue("action_url");
        		fetchedActionLast = requestHelper.getValue("action_last");

                if(debugMode) Log.i("WSK:OnlineGameActivity", "=> Action text: " + fetchedActionText);
                if(debugMode) Log.i("WSK:OnlineGameActivity", "=> Action notify: " + fetchedActionNotify);
                if(debugMode) Log.i("WSK:OnlineGameActivity", "=> Action url: " + fetchedActionUrl);
                if(debugMode) Log.i("WSK:OnlineGameActivity", "=> Action last: " + fetchedActionLast);
                
                // One trailing period is removed from the action text, so "Sale 50%." becomes
                // "Sale 50%".
                if(fetchedActionText.endsWith("."))
                {
                	fetchedActionText = fetchedActionText.substring(0, fetchedActionText.length()-1);
                	
                	if(debugMode) Log.i("WSK:OnlineGameActivity", "=> Action text updated: [" + fetchedActionText + "]");
                }
                
        		fetchedPersonalText = requestHelper.getValue("personal_promo_text");
        		fetchedPersonalUrl = requestHelper.getValue("personal_promo_url");

                if(debugMode) Log.i("WSK:OnlineGameActivity", "=> Personal text: " + fetchedPersonalText);
                if(debugMode) Log.i("WSK:OnlineGameActivity", "=> Personal url: " + fetchedPersonalUrl);
                
        		fetchedLogEnabled = requestHelper.getValue("log").equals("1");

                if(debugMode) Log.i("WSK:OnlineGameActivity", "=> Log enabled: " + fetchedLogEnabled);
                
        		String oldUserStr = requestHelper.getValue("old");
        		// Unlike the staged fetched values, oldUser is written to the activity field
        		// directly from this background step.
        		oldUser = oldUserStr.equals("1");
                if(debugMode) Log.i("WSK:OnlineGameActivity", "=> Old user: " + oldUser);
                
                if(disableOldUser)
                {
                	if(debugMode) Log.w("WSK:OnlineGameActivity", "WARNING: Disabling old user mode! (for social network access)");
                	
                	oldUser = false;
                }
                
        		return true;
        	}
            

        }

		@Override
        protected void onPostExecute(Boolean res) {
    		if(debugMode) Log.d("WSK:OnlineGameActivity", "{AsyncStartPurchase.onPostExecute} res="+res);

    		// Nothing was prepared when started is false. The progress indicator is also hidden
    		// only after a run that did start.
    		if(!started) return;
    		
    		if (isFinishing()) {
                return;
            }
    		hideProgress();
    		
    		if(res)
        	{
        		
        		// A reply without a usable uid ("" or "0") counts as a failure even though the
        		// request succeeded.
        		if(userId.equals("") || userId.equals("0"))
                {
        			
        			if(debugMode) Log.d("WSK:OnlineGameActivity","User undefined! Purchase process cancelled!");
        			
    	            showError(R.string.purchase_failed);

		            loadUrl(mainUrl);
		            return;
                }
        		    
        		//Initializing some data

        		extraData = transformExtra(userId + "##" + getReferrerChannel() + "##" + referrerExtra);
        		
                // The fetched promo values replace the old ones only here, after the user id is
                // confirmed.
                session = sessionId;

                actionText = fetchedActionText;
        		actionNotify = fetchedActionNotify;
        		actionUrl = fetchedActionUrl;
        		actionLast = fetchedActionLast;
        		
                logEnabled = fetchedLogEnabled;

		        personalText = fetchedPersonalText;
		        personalUrl = fetchedPersonalUrl;

		        // The placeholder promo needs debugMode and debugPromo together, and only fills in
		        // when the server sent no action text.
		        if(actionText.equals(""))
		        {
		        	if(debugMode) if(debugPromo)
		        	{
		        		actionText = "(DEBUG) Текст акции. Длинный текст, возможно на нескольких строчек. Как это будет смотреться на разных экранах.";
		        		actionNotify = "(DEBUG) Уведомление об акции";
		        		actionUrl = "http://promo.example/";
		        		actionLast = "1";
		        	}
		        }
		        
        		launchPurchase ();

        			
        	}
        	else
        	{
                if (debugMode) Log.d("WSK:OnlineGameActivity", "**** Identification process failed!");
                
                // When the lookup fails, the error is shown only if the fallback page is not
                // allowed either.
                if(!startFallbackPurchase())
        	    {
		            showError(R.string.purchase_failed);
        	    }
                
        	}

        }

    }

    /**
     * Hook between a successful lookup and the purchase screen; this version opens it at once.
     */
    protected void launchPurchase()
    {
    	openPurchaseActivity();
    }
    
	@Override
	public void addIntentFilterActions(IntentFilter filter) {
		super.addIntentFilterActions(filter);
		if(debugMode) Log.d("WSK:OnlineGameActivity", "Adding intent filter: PURCHASE_DONE");
		filter.addAction("PURCHASE_DONE");
	}
	
	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		super.onBroadcastReceived(context, intent);
		
		// The broadcast carries no purchase data or signature, so empty strings are passed to
		// onPurchaseDone.
		if(intent != null && intent.getAction().equals("PURCHASE_DONE"))
		{
            if (debugMode) Log.i("WSK:OnlineGameActivity", "Purchase message -> {onPurchaseDone} (???)");
			onPurchaseDone(intent.getExtras(), "", "");
		}
	}
	
	@Override
	public void purchaseItems()
	{
	    // When the resource value is "1", dialog 100 from onCreateDialog lets the user pick a
	    // payment method; otherwise the store flow starts directly.
	    if(getString(R.string.select_payment_method).equals("1"))
	    {
	        if (debugMode) Log.i("WSK:OnlineGameActivity", "Purchase items. Select method dialog...");
	        
	        showDialog(100);
	    }
	    else
	    {
	        startPurchase();
	    }
	    
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (debugMode) Log.i("WSK:OnlineGameActivity", "Activity result for: " + requestCode + " result=" + resultCode);

        // The returned log is handled for every request code, before the purchase result itself is
        // checked.
        onReturnFromActivity();

        if(data != null)
        {
            purchaseLog = data.getStringExtra("log");
            
            if(!isEmpty(purchaseLog))
            {
	            if (debugMode) Log.i("WSK:OnlineGameActivity", "Log receivied: " + purchaseLog);
	            
            	// The upload is posted to the handler, not run here. sendLogTask creates a new
            	// task each time because an AsyncTask can run only once.
            	handler.post(sendLogTask);
            }
        }
            
        if (requestCode == PURCHASE_REQUEST_CODE)
        {

        	// A cancel, missing billing, a store error or an empty item list all lead to the
        	// fallback page, which may do nothing if other payments are disabled.
        	if(resultCode == Activity.RESULT_CANCELED)
        	{
        		startFallbackPurchase();
        	}
        	else if(resultCode == ValsarexOnlineGamePurchaseActivity.RESULT_BILLING_UNAVAILABLE)
        	{
        		startFallbackPurchase();
        	}
        	else if(resultCode == ValsarexOnlineGamePurchaseActivity.RESULT_STORE_ERROR)
        	{
        	    if (debugMode) Log.i("WSK:OnlineGameActivity", "Billing disabled after error!");

        		startFallbackPurchase();
        	}
        	else if(resultCode == ValsarexOnlineGamePurchaseActivity.RESULT_NO_ITEMS)
        	{
        	    if (debugMode) Log.i("WSK:OnlineGameActivity", "No items to purchase!");

        	    startFallbackPurchase();
        	}
        	else if(resultCode == ValsarexOnlineGamePurchaseActivity.RESULT_ACTION)
        	{
        		// The action and personal results load their URL only when the server gave one;
        		// otherwise the screen stays as it is.
        		if(!actionUrl.equals(""))
        		{
        			loadUrl(buildUrl(actionUrl));
        		}
        	}
        	else if(resultCode == ValsarexOnlineGamePurchaseActivity.RESULT_PERSONAL)
        	{
        		if(!personalUrl.equals(""))
        		{
        			loadUrl(buildUrl(personalUrl));
        		}
        	}
        	else if(resultCode == ValsarexOnlineGamePurchaseActivity.RESULT_SERVER_ERROR)
        	{
        	    // The fallback page loads first, and the warning dialog then shows on top of it.
        	    startFallbackPurchase();

                AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity.this);
                builder.setTitle(R.string.purchase_warning_title);
                builder.setMessage(R.string.purchase_warning_message);

                builder.setIcon(android.R.drawable.ic_dialog_alert);

                builder.setPositiveButton(R.string.button_ok, null);

                builder.show();
        	}
        	else if(resultCode == ValsarexOnlineGamePurchaseActivity.RESULT_PURCHASED)
        	{
            	// The default order URL is used unless the result bundle holds a non-empty
            	// "order_url". It is loaded even when no data came back.
            	String orderUrl = getString(R.string.default_order_url);
            	
            	if (data != null) {
            		Bundle extra = data.getBundleExtra("extra");
            		if (extra != null) {
            			
            			String notifyUrl = ValsarexOnlineGameActivity.getBundleString(extra, "order_url");
                		if(!notifyUrl.equals(""))
                		{
                			orderUrl = notifyUrl;
                		}
                		
            		}

                    if (debugMode) Log.i("WSK:OnlineGameActivity", "Purchase finished! Order URL: " + orderUrl);

                    String success = ValsarexOnlineGameActivity.getBundleString(extra, "success");
                    // Any "success" value other than "1" shows a delayed-purchase notice, but
                    // onPurchaseDone is still called.
                    if(!success.equals("1"))
                    {
                	    showMessage(getString(R.string.purchase_delayed));
                	    
                	    if(debugMode) Log.i("WSK:OnlineGameActivity", "WARN: Purchase delayed!");
                    }

                    onPurchaseDone(extra, data.getStringExtra("purchase"), data.getStringExtra("signature"));
            	}

        		loadUrl(buildUrl(orderUrl));

        	}
        	else if(resultCode == ValsarexOnlineGamePurchaseActivity.RESULT_SUPPORT)
        	{
        		if(debugMode) Log.i("WSK:OnlineGameActivity", "Request for support!");
        		
        		requestSupport();
        	}
        	
        }

    }
    
    /**
     * Uploads the purchase log with device and app details. Preparation stops early without
     * network, server config or log text. Without network, the upload is rescheduled for 60000 ms
     * later.
     */
    class SendPurchaseLogTask extends AsyncTask<Void, Void, Boolean> 
    {
    	boolean prepared = false;
    	
    	private ApiRequest requestHelper;

        @Override
        protected void onPreExecute() {
        	if(logSending) return;
        	
        	logSending = true;
        	
        	// Server details come from resources here, not from the fields set in onCreate.
        	String valsarexUrlLog = getString(R.string.valsarex_url);
        	String valsarexProjectLog = getString(R.string.valsarex_project);
        	
            if(isEmpty(valsarexUrlLog) || isEmpty(valsarexProjectLog))
            {
                return;
            }
            
            if(isEmpty(purchaseLog))
            {
                return;
            }
            
        	if(!NetworkUtil.isConnected(PurchaseActivity.this)) {
        	    if (debugMode) Log.d("WSK:OnlineGameActivity", "[taskSendPurchaseLog] No network connectoin!");
        	    
        	    handler.postDelayed(sendLogTask, 1000 * 60);
        	    
        	    return;
             }

            requestHelper = new ApiRequest(getApplicationContext());
            requestHelper.debug = debugMode;
            requestHelper.setServer(valsarexUrlLog, valsarexProjectLog, valsarexSecret);
            
        	// Country and language come from the current configuration locale. For an en_US device
        	// they are "US" and "en".
        	String country = getResources().getConfiguration().locale.getCountry();
        	String lang = getResources().getConfiguration().locale.getLanguage();
        	requestHelper.setAction("log");
        	requestHelper.addParam("package_name", appPackage);
        	requestHelper.addParam("version_code", String.valueOf(appVersionCode));
        	requestHelper.addParam("version_name", appVersionName);
        	requestHelper.addParam("version_extra", versionExtra);
        	requestHelper.addParam("referrer_channel", getReferrerChannel());
        	requestHelper.addParam("referrer_extra", referrerExtra);
        	requestHelper.addParam("referrer_url", referrerUrl);
        	requestHelper.addParam("os_type", "android");
        	requestHelper.addParam("os_version", Build.VERSION.RELEASE);
        	requestHelper.addParam("sdk", String.valueOf(Build.VERSION.SDK_INT));
        	requestHelper.addParam("brand", Build.BRAND);
        	requestHelper.addParam("model", Build.MODEL);
        	requestHelper.addParam("country", country);
        	requestHelper.addParam("lang", lang);
        	
        	//Plus data from internal purchase log
        	requestHelper.addParam("log", purchaseLog);

        	requestHelper.addParam("debug", debugMode?"1":"0");

        	prepared = true;
        	
        }

        @Override
        protected Boolean doInBackground(Void... params) {
        	// Only an upload that was fully prepared is sent; otherwise the task reports false and
        	// changes nothing.
        	if(!prepared) return false;
        	
        	requestHelper.execute();
        	
        	return true;
        }

		@Override
        protected void onPostExecute(Boolean res) {

    		if(prepared && !isFinishing())
    		{
    			// Retry later, otherwise the log is considered sent
    			if(!requestHelper.success && requestHelper.errorCount == 0)
    			{
    				handler.postDelayed(sendLogTask, 1000 * 60);
    			} else {
    				purchaseLog = "";
    			}
    		}

    		// Cleared on every run, including one that stopped early in onPreExecute.
    		logSending = false;
        }

    }
    
    
	/**
	 * Runs on the handler from onActivityResult and from the retry paths in SendPurchaseLogTask.
	 */
	private Runnable sendLogTask = new Runnable() {
		@Override
		public void run() {
            if (debugMode) Log.d("WSK:OnlineGameActivity", "Task: SendPurchaseLog");

            new SendPurchaseLogTask().execute();
		}
    };
    
	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	
        if (debugMode) Log.i("WSK:OnlineGameActivity", "onCreate");
        
        // API level 8 is the lowest level where the store flow is enabled.
        billingEnabled = Build.VERSION.SDK_INT >= 8;
        
        if(otherPaymentsOnly)
        {
        	billingEnabled = false;
        }
        
        billingProvider = "google";
        itemsList = getConfigString(R.string.billing_items,"");
        walletUrl = getConfigString(R.string.wallet_url,"");
        String disablePaymentsStr = getConfigString(R.string.disable_other_payments,"");
        if(disablePaymentsStr.equals("1"))
        {
        	otherPaymentsDisabled = true;
        }
        
        // The template must have one capture group, because StartPurchaseTask reads group 1 as the
        // session id.
        sessionCookieTemplate = getConfigString(R.string.session_cookie_template,"PHPSESSID=([0-9a-zA-Z]+)");

        valsarexUrl = getString(R.string.valsarex_url);
        valsarexProject = getString(R.string.valsarex_project);

        // Only the exact value "1" turns the user-id-as-session mode on; anything else, including
        // empty, leaves it off.
        String userIdAsSessionStr = getConfigString(R.string.user_id_as_session,"");
        userIdAsSession = (userIdAsSessionStr.equals("1"));
	}
	
    @Override
    protected Dialog onCreateDialog(int dialogId) {
    	
        // Dialogs from the parent class take priority. Only id 100 is built here, and it stays
        // null unless both exchange URLs are non-null.
        Dialog dial = super.onCreateDialog(dialogId);
        if(dial != null) return dial;
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        switch(dialogId)
        {
	        case 100:
	        	
	        	if(exchangeUrl1 != null && exchangeUrl2 != null)
	        	{
	            	
	        		String str1 = getString(R.string.method_google_wallet);
	            	String str2 = getString(R.string.method_exchange_1);
	            	String str3 = getString(R.string.method_exchange_2);
	            	
	            	Spanned str1html = Html.fromHtml(str1);
	            	Spanned str2html = Html.fromHtml(str2);
	            	Spanned str3html = Html.fromHtml(str3);
	            	
	            	Spanned[] arrayhtml2 = new Spanned[] {str1html,str2html};
	            	Spanned[] arrayhtml3 = new Spanned[] {str1html,str2html,str3html};
	            	
	            	builder.setTitle(getString(R.string.select_method_title));
	            	// An empty second exchange URL leaves two choices (store, exchange 1); any
	            	// other value adds a third.
	            	builder.setItems(!exchangeUrl2.equals("") ? arrayhtml3 : arrayhtml2, new DialogInterface.OnClickListener() {
	            	    @Override
	            	    public void onClick(DialogInterface dialog, int which) {

	            	    	// The current time in milliseconds is appended to the chosen exchange
	            	    	// URL, so each selection loads a different URL string.
	            	    	long random = System.currentTimeMillis();
	            	    	
	            		    switch(which)
	            		    {
	            		    case 0:
	            		    	if(debugMode) Log.i("WSK:OnlineGameActivity","Selected: GoogleWallet");
	        		        	startPurchase();
	            		    	break;
	            		    case 1:	
	            		    	if(debugMode) Log.i("WSK:OnlineGameActivity","Selected: Exchange-1");
	            		    	loadUrl(exchangeUrl1 + random);
	            		    	break;
	            		    case 2:
	            		    	if(debugMode) Log.i("WSK:OnlineGameActivity","Selected: Exchange-2");
	            		    	loadUrl(exchangeUrl2 + random);
	            		    	break;
	            		    default:
	    	    				if (debugMode) Log.i("WSK:OnlineGameActivity", "Selected: ?");
	            		    	break;
	            		    }
	            	        }
	            	    });
	            	
	            	dial = builder.create();
	            	
	        	}


	        	break;
        }
        

        return dial;
    }
}
