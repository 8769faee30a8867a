// Stand-in for the Play Billing library's client (BillingClient, decompiled into app.dispatch).
// It talks to the store stand-in playbilling.PlayStore: it connects when the store app is
// installed, lists the store's items, owns what the store owns (nothing) and never completes a
// purchase. Answers are delivered on the main thread.
package app.dispatch;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.quanevex.billing.google.v4.BillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import acknowledge.QueryResult;
import config.ClientConfig;
import playbilling.BillingFlowParams;
import playbilling.PlayStore;
import query.QueryRequest;

public class BillingClient {
    public final ClientConfig config;
    public final Context context;
    /** Hears purchase updates; null for a client built without one. */
    public final BillingService listener;
    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    private int state;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PlayBillingLibrary");
        thread.setDaemon(true);
        return thread;
    });

    public BillingClient(ClientConfig config, Context context, BillingService listener) {
        this.config = config;
        this.context = context;
        this.listener = listener;
    }

    public BillingClient(ClientConfig config, Context context) {
        this(config, context, null);
    }

    public void startConnection(BillingService stateListener) {
        setState(1);
        PurchaseFlow connection = new PurchaseFlow(this, stateListener);
        if (PlayStore.isInstalled(context)) {
            handler.post(() -> {
                setState(2);
                connection.onBillingResult(BillingConstants.OK);
            });
        } else {
            handler.post(new ClickTask(connection, 0));
        }
    }

    public void endConnection() {
        setState(3);
        executor.shutdownNow();
    }

    public boolean isReady() {
        return state == 2;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void logResult(int reason, int operation, BillingResult result) {
        if (result.responseCode != 0) {
            Log.w("BillingClient", "Operation " + operation + " failed (reason " + reason + "): " + result);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /** The answer when a request could not be queued. */
    public BillingResult getErrorResult() {
        return isReady() ? BillingConstants.ERROR : BillingConstants.SERVICE_DISCONNECTED;
    }

    /**
     * Runs the task on the executor; if it has not finished after the timeout, it is cancelled and
     * onTimeout runs on the handler.
     *
     * @return null if the executor refused the task
     */
    public static Future<?> submit(Callable<?> task, long timeoutMillis, Runnable onTimeout, Handler handler,
            ExecutorService executor) {
        Future<?> future;
        try {
            future = executor.submit(task);
        } catch (RejectedExecutionException e) {
            Log.w("BillingClient", "Async task refused: " + e);
            return null;
        }
        handler.postDelayed(() -> {
            if (!future.isDone()) {
                future.cancel(true);
                onTimeout.run();
            }
        }, timeoutMillis);
        return future;
    }

    public void querySkuDetails(QueryRequest request, ResultCallback callback) {
        if (!isReady()) {
            logResult(2, 8, BillingConstants.SERVICE_DISCONNECTED);
            handler.post(() -> callback.onSkuDetailsResult(BillingConstants.SERVICE_DISCONNECTED, null));
            return;
        }
        ArrayList<SkuDetails> details = new ArrayList<>();
        BillingResult result = BillingConstants.OK;
        try {
            // The store is read here on the calling thread and only the answer is posted; the
            // library's querySkuDetailsAsync runs its query on a background thread.
            for (String sku : request.skuList) {
                JSONObject product = PlayStore.product(context.getPackageName(), sku);
                if (product != null) details.add(new SkuDetails(product.toString()));
            }
        } catch (JSONException e) {
            result = BillingConstants.ERROR;
        }
        BillingResult answer = result;
        handler.post(() -> callback.onSkuDetailsResult(answer, answer == BillingConstants.OK ? details : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity argument is ignored, so no purchase screen is started, unlike the library,
        // which launches its purchase activity from it; here the listener is told at once, with no
        // purchase list.
        BillingResult result = isReady()
                ? PlayStore.buy(context.getPackageName(), params.skuDetails.get(0).b.optString("productId"))
                : BillingConstants.SERVICE_DISCONNECTED;
        logResult(2, 2, result);
        if (listener != null) handler.post(() -> listener.onPurchasesUpdated(result, null));
        return result;
    }

    public void acknowledgePurchase(QueryResult params, ResultListener resultListener) {
        BillingResult result = isReady() ? PlayStore.acknowledge(params.purchaseToken) : BillingConstants.SERVICE_DISCONNECTED;
        logResult(2, 3, result);
        handler.post(() -> resultListener.onAcknowledged(result));
    }
}
