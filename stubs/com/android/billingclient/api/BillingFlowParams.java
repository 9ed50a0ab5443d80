// Stand-in for Google Play Billing (not served here): what a purchase flow buys, and for a plan change the
// purchase it replaces and how.
package com.android.billingclient.api;

/**
 * Builders collect the product to buy and, for a plan change, the replaced purchase's token and
 * proration mode into immutable parameter objects.
 */
public class BillingFlowParams {
    final SkuDetails skuDetails;
    final SubscriptionUpdateParams subscriptionUpdateParams;

    private BillingFlowParams(SkuDetails skuDetails, SubscriptionUpdateParams subscriptionUpdateParams) {
        this.skuDetails = skuDetails;
        this.subscriptionUpdateParams = subscriptionUpdateParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class ProrationMode {
        public static final int IMMEDIATE_AND_CHARGE_FULL_PRICE = 5;
    }

    public static class Builder {
        private SkuDetails skuDetails;
        private SubscriptionUpdateParams subscriptionUpdateParams;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
            this.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        /**
         * This stub builds without any check; Play Billing's build throws when no product details
         * were set.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails, subscriptionUpdateParams);
        }
    }

    public static class SubscriptionUpdateParams {
        final String oldSkuPurchaseToken;
        final int replaceSkusProrationMode;

        private SubscriptionUpdateParams(String oldSkuPurchaseToken, int replaceSkusProrationMode) {
            this.oldSkuPurchaseToken = oldSkuPurchaseToken;
            this.replaceSkusProrationMode = replaceSkusProrationMode;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String oldSkuPurchaseToken;
            private int replaceSkusProrationMode;

            public Builder setOldSkuPurchaseToken(String oldSkuPurchaseToken) {
                this.oldSkuPurchaseToken = oldSkuPurchaseToken;
                return this;
            }

            public Builder setReplaceSkusProrationMode(int replaceSkusProrationMode) {
                this.replaceSkusProrationMode = replaceSkusProrationMode;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams(oldSkuPurchaseToken, replaceSkusProrationMode);
            }
        }
    }
}
