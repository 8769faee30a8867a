/*
 * Google Play backend for Billing. createBilling reads a public key resource, builds the object
 * and runs init, which creates a BillingServiceV3 and an IabHelper and binds to the Play billing
 * service. A purchase runs from launchPurchase to startIntentSenderForResult, and
 * handleActivityResult then matches the request code, parses and signature-checks the returned
 * data, and hands the outcome to the helper's purchaseListener, which is the BillingServiceV3.
 * restorePurchases runs the inventory query on a new thread. destroy unbinds and clears the
 * helper, after which the helper-based entry points return false, and the BillingListener methods
 * relay service callbacks to Billing's notify methods.
 */
package com.quanevex.billing.google.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingListener;
import com.quanevex.billing.util.MarketHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

public class GoogleBillingV3 extends Billing implements BillingListener {
    /**
     * Base64 key copied into helper.signatureBase64 and used by Security.verifyPurchase; it must
     * be set before init.
     */
    public String publicKey;

    public BillingServiceV3 billingService;


    /**
     * An empty key resource yields null rather than an exception, while a non-empty key shorter
     * than 10 characters reaches init and throws IllegalArgumentException.
     */
    public static Billing createBilling(Context context, BillingListener listener) throws IllegalArgumentException {
        Resources resources = context.getResources();
        String publicKey = resources.getString(2131755009);
        if (publicKey == null || publicKey.length() == 0) return null;

        GoogleBillingV3 billing = new GoogleBillingV3(context, listener);
        billing.setPublicKey(publicKey);
        billing.init();

        return billing;
    }

    /**
     * Private, so only createBilling sets the key, and always before init.
     */
    private void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public GoogleBillingV3(Context context, BillingListener listener) {
        super(context, listener);
    }

    @Override
    public int getIconId() {
        return 2131231025;
    }


    public boolean openMarketActivity() {
        return MarketHelper.openMarket(context);
    }

    @Override
    public String getDisplayName() {
        return "Google Play";
    }

    private void init() throws IllegalArgumentException {
        if (initialized) return;
        if (publicKey == null || publicKey.length() == 0) throw new IllegalArgumentException("Public key is missing");

        // this is base64 encoded public key
        String base64PublicKey = publicKey;
        // This second check rejects short keys; for example, a 9-character key passes the empty
        // check above but fails here.
        if (base64PublicKey == null || base64PublicKey.length() < 10) {
            throw new IllegalArgumentException("No app key defined");
        }

        // Without the Play package, billingService stays null, so handleActivityResult,
        // restorePurchases and isSupported later return false.
        if (!isAvailable()) return;

        billingService = new BillingServiceV3();
        // The list and the back-reference must exist before binding, since handleSetupResult and
        // onQueryInventoryFinished use them.
        billingService.purchases = new ArrayList();
        billingService.billing = this;

        if (billingService.helper == null) {
            IabHelper helper = new IabHelper();
            helper.setupDone = false;
            helper.disposed = false;
            helper.bound = false;
            helper.asyncInProgress = false;
            helper.asyncOperation = null;
            helper.signatureBase64 = null;
            // The application context keeps the binding independent of any activity later passed
            // to launchPurchase.
            helper.context = context.getApplicationContext();
            helper.signatureBase64 = base64PublicKey;
            billingService.helper = helper;

            helper.checkNotDisposed();
            if (helper.setupDone) {
                throw new IllegalStateException("IAB helper is already set up.");
            }
            helper.serviceConnection = new IabHelper$1(helper, billingService);
            // bindService needs an explicit package on current Android versions, so the action
            // alone is not enough.
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            // Binding is attempted only if some service answers the intent; otherwise setup fails
            // at once with code 3, which toResponseCode maps to RESULT_ERROR.
            List<ResolveInfo> services = helper.context.getPackageManager().queryIntentServices(intent, 0);
            if (services != null && !services.isEmpty()) {
                // The bindService result is stored so destroy unbinds only a binding that was
                // made.
                helper.bound = helper.context.bindService(intent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                billingService.handleSetupResult(new IabResult(3, "Billing service unavailable on device."));
            }
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (billingService == null) return false;
        IabHelper helper = billingService.helper;
        // requestCode is 26001 only after launchPurchase has started the buy intent.
        if (helper == null || requestCode != helper.requestCode) return false;

        helper.checkNotDisposed();
        helper.checkSetupDone("handleActivityResult");
        // Ends the async operation that launchPurchase flagged.
        helper.asyncOperation = null;

        if (intent == null) {
            IabHelper.logError("Null data in IAB activity result.");
            IabResult result = new IabResult(-1002, "Null data in IAB result");
            IabHelper.OnIabPurchaseFinishedListener purchaseListener = helper.purchaseListener;
            if (purchaseListener != null) {
                purchaseListener.onIabPurchaseFinished(result, null);
            }
            return true;
        }

        // The code can arrive as an Integer or a Long; for example, Long 7 becomes int 7. A
        // missing code is treated as 0.
        Object responseObject = intent.getExtras().get("RESPONSE_CODE");
        int responseCode;
        if (responseObject == null) {
            IabHelper.logError("Intent with no response code, assuming OK (known issue)");
            responseCode = 0;
        } else if (responseObject instanceof Integer) {
            responseCode = (Integer) responseObject;
        } else if (responseObject instanceof Long) {
            responseCode = (int) ((Long) responseObject).longValue();
        } else {
            IabHelper.logError("Unexpected type for intent response code.");
            IabHelper.logError(responseObject.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: "
                    .concat(responseObject.getClass().getName()));
        }

        String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
        // Only Activity.RESULT_OK together with response 0 takes the parse-and-verify path.
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            Objects.toString(intent.getExtras());
            String itemType = helper.purchasingItemType;
            if (purchaseData == null || dataSignature == null) {
                IabHelper.logError("BUG: either purchaseData or dataSignature is null.");
                intent.getExtras().toString();
                IabResult result = new IabResult(-1008, "IAB returned null purchaseData or dataSignature");
                IabHelper.OnIabPurchaseFinishedListener purchaseListener = helper.purchaseListener;
                if (purchaseListener != null) {
                    purchaseListener.onIabPurchaseFinished(result, null);
                }
                return true;
            }

            com.quanevex.billing.google.v3.Purchase purchase;
            try {
                // Purchase parses the JSON purchase data, and a parse failure is reported as -1002
                // with no purchase.
                purchase = new com.quanevex.billing.google.v3.Purchase(itemType, purchaseData);
                String sku = purchase.sku;
                // A failed check passes the parsed purchase along with -1003; every other failure
                // passes null.
                if (!Security.verifyPurchase(helper.signatureBase64, purchaseData, dataSignature)) {
                    IabHelper.logError("Purchase signature verification FAILED for sku " + sku);
                    IabResult result = new IabResult(-1003, "Signature verification failed for sku " + sku);
                    IabHelper.OnIabPurchaseFinishedListener purchaseListener = helper.purchaseListener;
                    if (purchaseListener != null) {
                        purchaseListener.onIabPurchaseFinished(result, purchase);
                    }
                    return true;
                }
            } catch (JSONException e) {
                IabHelper.logError("Failed to parse purchase data.");
                e.printStackTrace();
                IabResult result = new IabResult(-1002, "Failed to parse purchase data.");
                IabHelper.OnIabPurchaseFinishedListener purchaseListener = helper.purchaseListener;
                if (purchaseListener != null) {
                    purchaseListener.onIabPurchaseFinished(result, null);
                }
                return true;
            }
            IabHelper.OnIabPurchaseFinishedListener purchaseListener = helper.purchaseListener;
            if (purchaseListener != null) {
                // The only path that delivers a verified purchase with code 0, which becomes
                // RESULT_OK.
                purchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // Here the store's own code is passed through, so 7 reaches the listener as
            // RESULT_ALREADY_OWNED.
            IabHelper.getResponseDesc(responseCode);
            if (helper.purchaseListener != null) {
                IabResult result = new IabResult(responseCode, "Problem purchashing item.");
                helper.purchaseListener.onIabPurchaseFinished(result, null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            IabHelper.getResponseDesc(responseCode);
            // Cancellation is reported as -1005, whatever responseCode held.
            IabResult result = new IabResult(-1005, "User canceled.");
            IabHelper.OnIabPurchaseFinishedListener purchaseListener = helper.purchaseListener;
            if (purchaseListener != null) {
                purchaseListener.onIabPurchaseFinished(result, null);
            }
        } else {
            IabHelper.logError("Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: "
                    + IabHelper.getResponseDesc(responseCode));
            // Any other activity result code is reported as -1006.
            IabResult result = new IabResult(-1006, "Unknown purchase response.");
            IabHelper.OnIabPurchaseFinishedListener purchaseListener = helper.purchaseListener;
            if (purchaseListener != null) {
                purchaseListener.onIabPurchaseFinished(result, null);
            }
        }
        return true;
    }

    @Override
    public final void refresh() {
        // nothing to refresh for this billing service
    }

    @Override
    public void destroy() {
        if (billingService == null) return;
        IabHelper helper = billingService.helper;
        if (helper == null) return;

        helper.setupDone = false;
        ServiceConnection serviceConnection = helper.serviceConnection;
        if (serviceConnection != null) {
            Context helperContext = helper.context;
            if (helperContext != null && helper.bound) {
                helperContext.unbindService(serviceConnection);
            }
        }
        helper.disposed = true;
        helper.context = null;
        helper.serviceConnection = null;
        helper.service = null;
        helper.purchaseListener = null;
        billingService.helper = null;
    }

    @Override
    public final boolean restorePurchases() {
        if (billingService == null) return false;
        IabHelper helper = billingService.helper;
        if (helper == null) return false;

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one.
        Handler handler = new Handler();
        helper.checkNotDisposed();
        helper.checkSetupDone("queryInventory");
        helper.flagStartAsync("refresh inventory");
        // The query runs off the calling thread; true only means it was started.
        new Thread(new IabHelper$2(helper, billingService, handler)).start();
        return true;
    }

    @Override
    public final boolean launchPurchase(Activity activity, String sku) {
        IabHelper helper = billingService.helper;
        if (helper == null) return false;

        helper.checkNotDisposed();
        helper.checkSetupDone("launchPurchaseFlow");
        // A leftover operation, such as an activity result never passed to handleActivityResult,
        // only triggers a warning before a new one is flagged.
        if (helper.asyncOperation != null) {
            Log.w("IabHelper", "Forgot to pass results from activity?");
        }
        helper.flagStartAsync("launchPurchaseFlow");
        try {
            // Requests a buy intent with API version 3, item type "inapp" and an empty developer
            // payload.
            Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), sku, "inapp", "");
            int response = IabHelper.getResponseCodeFromBundle(buyIntentBundle);
            // A nonzero response is reported at once; for example, 7 reaches the listener as
            // RESULT_ALREADY_OWNED.
            if (response != 0) {
                IabHelper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
                helper.asyncOperation = null;
                billingService.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            } else {
                PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                // Request code, listener and item type are stored before launching, so
                // handleActivityResult can match and parse the result.
                helper.requestCode = 26001;
                helper.purchaseListener = billingService;
                helper.purchasingItemType = "inapp";
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 26001, new Intent(), 0, 0, 0);
            }
        } catch (IntentSender.SendIntentException e) {
            IabHelper.logError("SendIntentException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            // Both exception paths clear the operation and report a negative code, which
            // toResponseCode turns into RESULT_ERROR.
            helper.asyncOperation = null;
            billingService.onIabPurchaseFinished(new IabResult(-1004, "Failed to send intent."), null);
        } catch (RemoteException e) {
            IabHelper.logError("RemoteException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            helper.asyncOperation = null;
            billingService.onIabPurchaseFinished(new IabResult(-1001, "Remote exception while starting purchase flow"), null);
        }
        // Returns true even when a failure was already reported to the listener.
        return true;
    }

    @Override
    public boolean isAvailable() {
        PackageManager pm = context.getPackageManager();
        int flags = 8192;
        try {
            // Success means the Play package is installed; getPackageInfo throws when it is
            // absent.
            pm.getPackageInfo("com.android.vending", flags);
        }
        catch (Exception ex) {
            Log.w("GoogleBilling", "GooglePlay billing package now available.");
            return false;
        }
        return true;
    }

    @Override
    public boolean isSupported() {
        // False when init stopped early, leaving billingService null.
        return billingService != null && billingService.isSupported();
    }

    @Override
    public void onPurchased(Billing billing, Billing.Purchase purchase, Billing.ResponseCode responseCode) {
        // The billing argument is ignored, since BillingServiceV3 always passes null.
        notifyPurchased(purchase, responseCode);
    }

    @Override
    public void onConsumed(Billing billing, Billing.Purchase purchase, ResponseCode resultCode) {
        Objects.toString(purchase);
        Objects.toString(resultCode);

        // Unlike the other relays, this calls the listener directly and skips it when it is null.
        if (listener != null)
            listener.onConsumed(this, purchase, resultCode);
    }

    @Override
    public void onInitCompleted(Billing billing, Billing.ResponseCode responseCode, boolean subscriptionsSupported) {
        // subscriptionsSupported carries the helper's inAppSupported flag from handleSetupResult.
        notifyInitCompleted(responseCode, subscriptionsSupported);
    }

    @Override
    public void onRestored(Billing billing, Billing.ResponseCode responseCode, List<Billing.Purchase> purchases) {
        // On failure purchases is null; on success it holds the values of the inventory's purchase
        // map.
        notifyRestored(responseCode, purchases);
    }
}
