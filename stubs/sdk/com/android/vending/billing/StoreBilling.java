// Stand-in for the store's billing service: plain item details, and a purchase that answers unpaid
// (user cancelled) unless a test's own call to setPaymentsEnabled(true) turns payment on. Not the real service.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBilling {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    public interface Listener {
        void onPurchaseResult(int result, String purchaseJson, String signature);
    }

    private static boolean paymentsEnabled = false;

    //For tests only: the app never calls it
    public static void setPaymentsEnabled(boolean enabled) {
        paymentsEnabled = enabled;
    }

    public static boolean isAvailable(Context context) {
        return true;
    }

    //One item-details JSON string per id, in the order asked
    public static List<String> getItemDetails(List<String> ids) throws JSONException {
        List<String> details = new ArrayList<String>();
        for (String id : ids) {
            JSONObject sku = new JSONObject();
            sku.put("productId", id);
            sku.put("title", id.replace('_', ' '));
            sku.put("price", "$0.99");
            sku.put("price_amount_micros", 990000);
            sku.put("price_currency_code", "USD");
            details.add(sku.toString());
        }
        return details;
    }

    //The result comes on the main thread: USER_CANCELED, or OK with a purchase JSON when payments are enabled
    public static void purchase(Activity activity, final String productId, final String payload, final Listener listener) {
        final boolean paid = paymentsEnabled;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!paid) {
                    listener.onPurchaseResult(USER_CANCELED, "", "");
                    return;
                }
                JSONObject purchase = new JSONObject();
                try {
                    purchase.put("orderId", "GPA." + (1000000000L + new Random().nextInt(Integer.MAX_VALUE)));
                    purchase.put("productId", productId);
                    purchase.put("purchaseTime", System.currentTimeMillis());
                    purchase.put("purchaseToken", UUID.randomUUID().toString());
                    purchase.put("developerPayload", payload);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onPurchaseResult(OK, purchase.toString(), "");
            }
        });
    }
}
