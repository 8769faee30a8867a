// Stand-in for a part of the Play Billing library (decompiled into app.dispatch under this name):
// the pending connection of a BillingClient, which tells the state listener how setup ended.
package app.dispatch;

import com.quanevex.billing.google.v4.BillingService;

public final class PurchaseFlow {
    public final BillingClient billingClient;
    public final BillingService listener;

    public PurchaseFlow(BillingClient billingClient, BillingService listener) {
        this.billingClient = billingClient;
        this.listener = listener;
    }

    public void onBillingResult(BillingResult result) {
        listener.onSetupFinished(result);
    }
}
