// Stand-in for the Play Billing library's owned-purchases query (decompiled into playbilling):
// runs on the client's executor and answers on its handler with what the store owns.
package playbilling;

import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.concurrent.Callable;

import app.dispatch.BillingClient;
import app.dispatch.BillingConstants;

public final class QueryHistoryTask implements Callable<Void> {
    public final BillingClient client;
    public final PurchasesListener listener;

    public QueryHistoryTask(BillingClient client, PurchasesListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public Void call() {
        List<Purchase> purchases = PlayStore.ownedPurchases();
        client.getHandler().post(() -> listener.onPurchasesResult(BillingConstants.OK, purchases));
        return null;
    }
}
