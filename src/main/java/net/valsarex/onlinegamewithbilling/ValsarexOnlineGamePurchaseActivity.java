/*
 * Shows a purchase screen for the store items named in the launching intent, buys one through
 * StoreBilling, reports the paid purchase to the game server and returns a result code to the
 * caller. onCreate reads the extras and wires the promo texts and buttons. It then either finishes
 * early when there are no items, billing is unavailable or item details fail, or adds one button
 * per item. A button starts the store flow; a paid purchase starts NotifyPurchaseTask, whose
 * server reply decides between RESULT_PURCHASED and RESULT_SERVER_ERROR. Each step goes to a text
 * log returned under "log" when log_enabled is set.
 */
package net.valsarex.onlinegamewithbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.StoreBilling;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import net.valsarex.onlinegame.util.ApiRequest;
import shared.util.debug.DebugLog;

/**
 * Purchase screen started by PurchaseActivity.openPurchaseActivity for result 101: shows the promo
 * texts and one button per store item, and returns one of the result codes below.
 */
public class ValsarexOnlineGamePurchaseActivity extends Activity {

    /**
     * Custom codes start at 10000 so they cannot clash with Activity's RESULT_OK (-1) or
     * RESULT_CANCELED (0), which this screen returns for back and for other payment methods.
     */
    static final int RESULT_PURCHASED = 10000;
    static final int RESULT_BILLING_UNAVAILABLE = 10001;
    static final int RESULT_ACTION = 10002;
    static final int RESULT_SERVER_ERROR = 10003;
    static final int RESULT_NO_ITEMS = 10004;
    static final int RESULT_STORE_ERROR = 10005;
    static final int RESULT_SUPPORT = 10006;
    static final int RESULT_PERSONAL = 10007;

    protected boolean debugMode = false;
    protected boolean logEnabled = false;
    protected String extraData = "";
    protected String guid = "";
    /**
     * Supplies the server address, project, secret and app fields to NotifyPurchaseTask; it must
     * be present once a purchase is paid, since onPreExecute reads it without a null check.
     */
    protected Bundle notifyBundle;

    /**
     * Collects every addLog line, newline-separated, for the optional "log" extra.
     */
    private final StringBuilder purchaseLog = new StringBuilder();
    /**
     * Item details keyed by productId in the store's order, looked up again when a paid purchase
     * is reported.
     */
    private final Map<String, JSONObject> skuDetails = new LinkedHashMap<String, JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        debugMode = intent.getBooleanExtra("debug", false);
        logEnabled = intent.getBooleanExtra("log_enabled", false);
        // textOf turns missing string extras into "" so later checks and the request never see
        // null.
        extraData = textOf(intent.getStringExtra("extra"));
        guid = textOf(intent.getStringExtra("guid"));
        notifyBundle = intent.getBundleExtra("notify");

        if (debugMode) Log.d("WSK:PurchaseScreen", "{onCreate} items=" + intent.getStringExtra("items"));

        setTitle(intent.getStringExtra("title"));
        setContentView(R.layout.purchase);

        showPromo((TextView) findViewById(R.id.purchase_action_text), intent.getStringExtra("action_text"), RESULT_ACTION);
        showPromo((TextView) findViewById(R.id.purchase_personal_text), intent.getStringExtra("personal_text"), RESULT_PERSONAL);

        Button otherButton = (Button) findViewById(R.id.purchase_other_button);
        // Only the exact value "1" hides the button; its listener is attached either way.
        if ("1".equals(intent.getStringExtra("other_disabled")))
            otherButton.setVisibility(View.GONE);
        otherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLog("Other payment methods selected");
                // Choosing other payment methods returns RESULT_CANCELED, the same code as the
                // back button.
                finishWithResult(RESULT_CANCELED, null);
            }
        });

        findViewById(R.id.purchase_support_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLog("Support requested");
                finishWithResult(RESULT_SUPPORT, null);
            }
        });

        List<String> ids = new ArrayList<String>();
        // Splits on commas and drops blanks, e.g. "gold_100, ,gems_5" gives [gold_100, gems_5]; a
        // missing extra gives no ids.
        for (String id : textOf(intent.getStringExtra("items")).split(",")) {
            if (!id.trim().equals("")) ids.add(id.trim());
        }

        // Each early finish returns at once so no item buttons are built for a screen that is
        // closing.
        if (ids.isEmpty()) {
            addLog("No items to purchase");
            finishWithResult(RESULT_NO_ITEMS, null);
            return;
        }

        if (!StoreBilling.isAvailable(this)) {
            addLog("Store billing not available");
            finishWithResult(RESULT_BILLING_UNAVAILABLE, null);
            return;
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.purchase_items);
        try {
            // Any failure, such as a detail without "productId" since getString throws, aborts the
            // whole list and returns RESULT_STORE_ERROR; buttons already added close with the
            // screen.
            for (String json : StoreBilling.getItemDetails(ids)) {
                JSONObject sku = new JSONObject(json);
                final String productId = sku.getString("productId");
                // A repeated productId replaces the stored details but still adds a second button.
                skuDetails.put(productId, sku);

                Button button = new Button(this);
                // Button label is title and price, e.g. "Gold - $0.99"; optString gives "" for
                // missing fields.
                button.setText(sku.optString("title") + " - " + sku.optString("price"));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // productId is a fresh final per loop pass, so each button buys its own
                        // item.
                        startItemPurchase(productId);
                    }
                });
                container.addView(button);
            }
        } catch (Exception e) {
            DebugLog.logError("WSK:PurchaseScreen", "Can't load item details!", e);
            addLog("Item details failed: " + e);
            finishWithResult(RESULT_STORE_ERROR, null);
            return;
        }

        addLog("Items loaded: " + skuDetails.keySet());
    }

    @Override
    public void onBackPressed() {
        addLog("Back pressed");
        // super is not called; the screen closes through finishWithResult so the log and
        // RESULT_CANCELED are returned.
        finishWithResult(RESULT_CANCELED, null);
    }

    private static String textOf(String value) {
        return value == null ? "" : value;
    }

    //Shows a promo text that finishes the screen with the given code when clicked; hidden when empty
    private void showPromo(TextView view, String text, final int resultCode) {
        // A null or empty text hides the view, so it has no click action.
        if (textOf(text).equals("")) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(text);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLog("Promo text clicked");
                finishWithResult(resultCode, null);
            }
        });
    }

    protected void addLog(String line) {
        if (debugMode) Log.d("WSK:PurchaseScreen", line);
        purchaseLog.append(line).append('\n');
    }

    protected void finishWithResult(int resultCode, Intent data) {
        // A data Intent is always returned, so the caller can read extras without a null check.
        if (data == null) data = new Intent();
        addLog("Result: " + resultCode);
        // The log is attached only when log_enabled was passed in the launching intent.
        if (logEnabled) data.putExtra("log", purchaseLog.toString());
        setResult(resultCode, data);
        finish();
    }

    protected void startItemPurchase(final String productId) {
        addLog("Purchase started: " + productId);

        StoreBilling.purchase(this, productId, extraData, new StoreBilling.Listener() {
            @Override
            public void onPurchaseResult(int result, String purchaseJson, String signature) {
                // A non-OK store result is only logged; the screen stays open for another choice.
                if (result != StoreBilling.OK) {
                    addLog("Purchase cancelled: " + productId + " (result=" + result + ")");
                    return;
                }
                addLog("Purchase paid: " + productId);
                // One task per paid purchase; the screen finishes only when the task gets the
                // server reply.
                new NotifyPurchaseTask(productId, purchaseJson, signature).execute();
            }
        });
    }

    /**
     * Sends a paid purchase to the server's "purchase" action and finishes the screen with its reply.
     */
    class NotifyPurchaseTask extends AsyncTask<Void, Void, Boolean> {
        final String productId;
        final String purchase;
        final String signature;
        /**
         * Resolved at construction; productId comes from a button built from skuDetails, so an
         * entry exists.
         */
        final JSONObject sku;
        private ApiRequest requestHelper;

        NotifyPurchaseTask(String productId, String purchase, String signature) {
            this.productId = productId;
            this.purchase = purchase;
            this.signature = signature;
            this.sku = skuDetails.get(productId);
        }

        @Override
        protected void onPreExecute() {
            requestHelper = new ApiRequest(getApplicationContext());
            requestHelper.debug = debugMode;
            requestHelper.setServer(notifyBundle.getString("valsarex_url"), notifyBundle.getString("valsarex_project"), notifyBundle.getString("valsarex_secret"));
            requestHelper.setAction("purchase");

            requestHelper.addParam("product_id", productId);
            // Converts micros to a plain decimal, e.g. 990000 gives 0.990000, stripped to "0.99",
            // and 2000000 gives "2"; a missing price_amount_micros gives "0".
            requestHelper.addParam("price", BigDecimal.valueOf(sku.optLong("price_amount_micros"), 6).stripTrailingZeros().toPlainString());
            requestHelper.addParam("purchase", purchase);
            requestHelper.addParam("signature", signature);
            requestHelper.addParam("extra", extraData);
            requestHelper.addParam("guid", guid);
            requestHelper.addParam("app_name", notifyBundle.getString("app_name"));
            requestHelper.addParam("app_version", notifyBundle.getString("app_version"));
            requestHelper.addParam("app_info", notifyBundle.getString("app_info"));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            requestHelper.execute();
            // True only when a JSON reply was parsed and its "errors" array was absent or empty.
            return requestHelper.success && requestHelper.errorCount == 0;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // Reply values are logged even on failure; getValue gives "" for absent fields.
            addLog("Server reply: success=" + requestHelper.success + " errors=" + requestHelper.errorCount
                    + " order_id=" + requestHelper.getValue("order_id"));

            if (!res) {
                finishWithResult(RESULT_SERVER_ERROR, null);
                return;
            }

            // Reply fields are copied as strings into the "extra" bundle together with the store's
            // item details JSON.
            Bundle extra = new Bundle();
            extra.putString("productId", productId);
            extra.putString("order_id", requestHelper.getValue("order_id"));
            extra.putString("server_price", requestHelper.getValue("server_price"));
            extra.putString("order_url", requestHelper.getValue("order_url"));
            extra.putString("success", requestHelper.getValue("success"));
            extra.putString("json_sku_details", sku.toString());

            Intent data = new Intent();
            data.putExtra("extra", extra);
            data.putExtra("purchase", purchase);
            data.putExtra("signature", signature);
            // The raw purchase JSON and signature go back beside the bundle so the caller gets
            // what the store returned.
            finishWithResult(RESULT_PURCHASED, data);
        }
    }
}
