// Stand-in for the Play Billing library's testing client (decompiled into app.dispatch), which the
// library builds when the app's manifest enables billing overrides testing. It queues each query
// and acknowledgement on the main thread (DispatchTask), so they run in call order.
package app.dispatch;

import android.content.Context;

import com.quanevex.billing.google.v4.BillingService;

import acknowledge.QueryResult;
import config.ClientConfig;
import query.QueryRequest;

public class Coordinator extends BillingClient {
    public Coordinator(ClientConfig config, Context context, BillingService listener) {
        super(config, context, listener);
    }

    public Coordinator(ClientConfig config, Context context) {
        super(config, context);
    }

    @Override
    public void querySkuDetails(QueryRequest request, ResultCallback callback) {
        getHandler().post(new DispatchTask(this, request, callback, 0));
    }

    public void query(QueryRequest request, ResultCallback callback) {
        super.querySkuDetails(request, callback);
    }

    @Override
    public void acknowledgePurchase(QueryResult params, ResultListener resultListener) {
        getHandler().post(new DispatchTask(this, params, resultListener, 1));
    }

    public void deliverResult(QueryResult params, ResultListener resultListener) {
        super.acknowledgePurchase(params, resultListener);
    }

    /** Applies a connection result to the client state. */
    public void handleResult(BillingResult result) {
        setState(result.responseCode == 0 ? 2 : 0);
    }
}
