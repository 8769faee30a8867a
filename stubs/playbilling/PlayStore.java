// Stand-in for the Google Play Store app's billing side, used by the Play Billing client stand-in
// (app.dispatch.BillingClient) and, as the v3 in-app billing service, by GoogleBillingV3.
// It lists the app's in-app item "full", owns nothing and never completes a purchase: it takes no
// payment, so every purchase ends unpaid (user cancelled).
package playbilling;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.dispatch.BillingConstants;
import app.dispatch.BillingResult;

public final class PlayStore {
    public static final String PACKAGE = "com.android.vending";

    /** The in-app products the store lists for the app. */
    static final String[] PRODUCTS = {"full"};

    /** The purchases the user owns. The store adds none, as it takes no payment. */
    public static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());

    private PlayStore() {
    }

    /** Whether the store app is installed. */
    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The details of a listed in-app product, or null when the store does not list it. */
    public static JSONObject product(String packageName, String sku) {
        for (String id : PRODUCTS) {
            if (id.equals(sku)) {
                try {
                    return new JSONObject().put("productId", id).put("type", "inapp").put("packageName", packageName);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    public static List<Purchase> ownedPurchases() {
        synchronized (owned) {
            return new ArrayList<>(owned);
        }
    }

    /** The outcome of a purchase flow: the store takes no payment, so a listed item is never paid. */
    public static BillingResult buy(String packageName, String sku) {
        if (product(packageName, sku) == null) return BillingConstants.ITEM_UNAVAILABLE;
        for (Purchase purchase : ownedPurchases()) {
            if (sku.equals(purchase.c.optString("productId"))) return BillingConstants.ITEM_ALREADY_OWNED;
        }
        return BillingConstants.USER_CANCELED;
    }

    public static BillingResult acknowledge(String purchaseToken) {
        for (Purchase purchase : ownedPurchases()) {
            if (purchaseToken.equals(purchase.c.optString("purchaseToken"))) {
                try {
                    purchase.c.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return BillingConstants.OK;
            }
        }
        return BillingConstants.ITEM_NOT_OWNED;
    }

    /** The store's in-app billing service (API version 3), as bound by the v3 provider. */
    public static final class InAppBillingService extends IInAppBillingService.Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", buy(packageName, sku).responseCode);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (Purchase purchase : ownedPurchases()) {
                items.add(purchase.c.optString("productId"));
                data.add(purchase.getOriginalJson());
                signatures.add(purchase.getSignature());
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }
    }
}
