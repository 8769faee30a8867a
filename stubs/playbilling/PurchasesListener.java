// Stand-in for the Play Billing library's PurchasesResponseListener (decompiled into playbilling).
package playbilling;

import com.android.billingclient.api.Purchase;

import java.util.List;

import app.dispatch.BillingResult;

public interface PurchasesListener {
    void onPurchasesResult(BillingResult result, List<Purchase> purchases);
}
