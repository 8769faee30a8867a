// Stand-in for the Play Billing library's timeout answer of an async query (decompiled into tasks):
// the query timed out, so the listener hears SERVICE_TIMEOUT with no purchases.
package tasks;

import com.google.android.gms.internal.play_billing.zzco;

import app.dispatch.BillingClient;
import app.dispatch.BillingConstants;
import playbilling.PurchasesListener;

public final class ProductDetailsTask implements Runnable {
    public final BillingClient client;
    public final PurchasesListener listener;
    /** The reason code logged with the timeout. */
    public final int kind;

    public ProductDetailsTask(BillingClient client, PurchasesListener listener, int kind) {
        this.client = client;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        client.logResult(kind, 9, BillingConstants.SERVICE_TIMEOUT);
        listener.onPurchasesResult(BillingConstants.SERVICE_TIMEOUT, zzco.zzl());
    }
}
