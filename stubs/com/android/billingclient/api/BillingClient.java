// Stand-in for Google Play Billing (not served here): the store, which answers unpaid. It connects OK, answers
// product queries from its own catalogue of four subscriptions (product ids: the app's string resources
// item_one..item_four, title, description, price), and acknowledges OK. launchBillingFlow ends with
// USER_CANCELED and no purchase; the ONLY way to make a purchase happen is a test's own call of
// BillingClient.approveNextPurchase() first: the next launchBillingFlow then delivers OK with one new
// purchased, unacknowledged Purchase of the chosen product. Callbacks arrive on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    private static final AtomicBoolean approveNext = new AtomicBoolean();
    private static final String[][] CATALOGUE = {
            {"item_one", "1 Month Premium", "Premium access for one month", "$4.99"},
            {"item_two", "3 Months Premium", "Premium access for three months", "$12.99"},
            {"item_three", "6 Months Premium", "Premium access for six months", "$22.99"},
            {"item_four", "12 Months Premium", "Premium access for twelve months", "$39.99"}};

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Test hook: the next launchBillingFlow (of any client) completes a purchase instead of being cancelled. */
    public static void approveNextPurchase() {
        approveNext.set(true);
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always reports OK here, without connecting to the Play Store.
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String[] item : CATALOGUE) {
            String sku = context.getString(context.getResources().getIdentifier(item[0], "string", context.getPackageName()));
            if (SkuType.SUBS.equals(params.type) && params.skus.contains(sku)) {
                try {
                    found.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", SkuType.SUBS)
                            .put("title", item[1]).put("description", item[2]).put("price", item[3]).toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown here. Unless approveNextPurchase was called, the flow
        // reports USER_CANCELED with a null purchase list.
        if (!approveNext.getAndSet(false)) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        } else {
            Random random = new Random();
            try {
                Purchase purchase = new Purchase(new JSONObject()
                        .put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                                random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)))
                        .put("packageName", activity.getPackageName())
                        .put("productId", params.skuDetails.getSku())
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", UUID.randomUUID() + "." + UUID.randomUUID())
                        .put("quantity", 1)
                        .put("autoRenewing", true)
                        .put("acknowledged", false).toString());
                main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                        Collections.singletonList(purchase)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Here any token is acknowledged with OK, even one that was never purchased.
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Ignored here. build() needs neither this call nor a listener, whereas Play Billing's
         * build() throws without them.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
