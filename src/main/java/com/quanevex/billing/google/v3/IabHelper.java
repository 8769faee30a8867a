package com.quanevex.billing.google.v3;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * State of the connection to the store's in-app billing service (API version 3). GoogleBillingV3
 * drives it through its fields.
 */
public class IabHelper {
    public boolean setupDone;
    public boolean disposed;
    /** Whether bindService succeeded, so that destroy knows to unbind. */
    public boolean bound;
    public boolean inAppSupported;
    public boolean asyncInProgress;
    /** The running asynchronous operation, null when none. */
    public String asyncOperation;
    /** The app's Base64 public key that purchases must be signed for. */
    public String signatureBase64;
    public Context context;
    public ServiceConnection serviceConnection;
    public IInAppBillingService service;
    /** The request code of the running purchase flow. */
    public int requestCode;
    public String purchasingItemType;
    public OnIabPurchaseFinishedListener purchaseListener;

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Purchases are not consumed by this app; the type only marks the service's role. */
    public interface OnConsumeFinishedListener {
    }

    public interface OnIabSetupFinishedListener {
        void handleSetupResult(IabResult result);
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void flagStartAsync(String operation) {
        asyncOperation = operation;
        asyncInProgress = true;
        Log.d("IabHelper", "Starting async operation: " + operation);
    }

    public void flagEndAsync() {
        Log.d("IabHelper", "Ending async operation: " + asyncOperation);
        asyncOperation = null;
        asyncInProgress = false;
    }

    public static void logError(String message) {
        Log.e("IabHelper", "In-app billing error: " + message);
    }

    /**
     * Reads RESPONSE_CODE from a service bundle; a missing code counts as OK.
     */
    public static int getResponseCodeFromBundle(Bundle bundle) {
        Object o = bundle.get("RESPONSE_CODE");
        if (o == null) {
            return 0;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        logError("Unexpected type for bundle response code: " + o.getClass().getName());
        throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
    }

    /**
     * Describes a service response code (0..8) or a helper code (-1001 and below).
     */
    public static String getResponseDesc(int code) {
        String[] service = {"OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable",
                "Developer Error", "Error", "Item Already Owned", "Item not owned"};
        String[] helper = {"OK", "Remote exception during initialization", "Bad response received",
                "Purchase signature verification failed", "Send intent failed", "User cancelled",
                "Unknown purchase response", "Missing token", "Unknown error"};
        if (code <= -1000) {
            int index = -1000 - code;
            return index < helper.length ? code + ":" + helper[index] : code + ":Unknown IAB Helper Error";
        }
        return code >= 0 && code < service.length ? code + ":" + service[code] : code + ":Unknown";
    }
}
