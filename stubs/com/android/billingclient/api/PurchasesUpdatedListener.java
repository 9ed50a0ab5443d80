// Stand-in for Google Play Billing (not served here): receives the outcome of a purchase flow (purchases is null when there are none).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
