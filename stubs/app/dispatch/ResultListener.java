// Stand-in for the Play Billing library's AcknowledgePurchaseResponseListener (decompiled into app.dispatch).
package app.dispatch;

public interface ResultListener {
    void onAcknowledged(BillingResult result);
}
