/*
 * Turns IabHelper callbacks into Billing listener calls on the owning GoogleBillingV3. Each
 * callback first returns silently when helper is null, which happens after destroy. Otherwise it
 * maps the IabResult to a Billing.ResponseCode and forwards it with a null billing argument. A
 * successful inventory query also refills the shared purchases list with the keys of the purchase
 * map.
 */
package com.quanevex.billing.google.v3;

import android.util.Log;

import com.quanevex.billing.Billing;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Service implementaion for billing. based on IabHelper
 */
public class BillingServiceV3 implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnConsumeFinishedListener, IabHelper.OnIabSetupFinishedListener {
    /**
     * Back-reference set by GoogleBillingV3.init before any callback can run; every result is
     * forwarded through it.
     */
    public GoogleBillingV3 billing;

    public IabHelper helper;
    /**
     * Holds only the keys of the last successful inventory query; init creates it before the
     * helper is built.
     */
    public ArrayList purchases;

    /**
     * Any other code falls through to RESULT_ERROR, including the negative codes GoogleBillingV3
     * builds; for example, -1005 "User canceled." becomes RESULT_ERROR, not RESULT_USER_CANCELED.
     */
    public static Billing.ResponseCode toResponseCode(IabResult result) {
        // 0 = ok, 1 = user canceled, 7 = item already owned
        if (result.response == 0) {
            return Billing.ResponseCode.RESULT_OK;
        } else if (result.response == 1) {
            return Billing.ResponseCode.RESULT_USER_CANCELED;
        } else if (result.response == 7) {
            return Billing.ResponseCode.RESULT_ALREADY_OWNED;
        }

        return Billing.ResponseCode.RESULT_ERROR;
    }

    @Override
    public final void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Objects.toString(result);
        Objects.toString(purchase);

        if (helper == null) return;

        boolean success = result.response == 0;
        if (!success) {
            Log.w("BillingServiceV3", "Failed to do purchase: " + result);
            billing.onPurchased(null, purchase, toResponseCode(result));
        } else {
            billing.onPurchased(null, purchase, toResponseCode(result));
        }
    }

    @Override
    public final void onQueryInventoryFinished(IabResult result, Inventory inv) {
        if (helper == null) return;

        boolean success = result.response == 0;
        if (!success) {
            billing.onRestored(null, toResponseCode(result), null);
        } else {
            // Clearing first keeps the list from piling up keys across repeated restores.
            purchases.clear();
            purchases.addAll(new ArrayList(inv.purchaseMap.keySet()));
            billing.onRestored(null, Billing.ResponseCode.RESULT_OK,
                    new ArrayList(inv.purchaseMap.values()));
        }
    }

    public final void handleSetupResult(IabResult result) {
        if (helper == null) return;

        boolean success = result.response == 0;
        if (!success) {
            Log.e("BillingServiceV3", "Iab setup error: " + result.message);
            billing.onInitCompleted(null, toResponseCode(result), false);
        } else {
            // A successful setup still passes isSupported(), so init can complete with RESULT_OK
            // while reporting support as false.
            billing.onInitCompleted(null, Billing.ResponseCode.RESULT_OK, isSupported());
        }
    }

    boolean isSupported() {
        if (helper == null) {
            Log.e("BillingServiceV3", "Cannot check billing support: no helper initialized");
            return false;
        }
        // When setup is not done, this only logs and still returns whatever inAppSupported holds.
        if (!helper.setupDone) {
            Log.e("IabHelper", "Cannot check inapp support: init is not completed.");
        }
        return helper.inAppSupported;
    }
}
