/*
 * Pages through the service's owned in-app purchases on a worker thread and collects into an
 * Inventory, keyed by SKU, the ones whose signature verifies. It then clears the helper's async
 * flag and posts the result to the billing service through the handler. A caught failure replaces
 * the OK result with its error code and drops the inventory.
 */
package com.quanevex.billing.google.v3;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Queries the owned in-app purchases on a worker thread and reports the inventory on the handler.
 * Purchases whose signature does not verify are left out.
 */
class IabHelper$2 implements Runnable {
    public final IabHelper helper;
    public final BillingServiceV3 billingService;
    public final Handler handler;

    public IabHelper$2(IabHelper helper, BillingServiceV3 billingService, Handler handler) {
        this.helper = helper;
        this.billingService = billingService;
        this.handler = handler;
    }

    @Override
    public void run() {
        IabResult result = new IabResult(0, "Inventory refresh successful.");
        Inventory inventory = new Inventory();
        // Read once, so a disconnect during the query, which nulls helper.service, does not change
        // the reference this loop uses.
        IInAppBillingService service = helper.service;
        Context context = helper.context;
        try {
            if (service == null || context == null) {
                throw new IabException(-1001, "Billing service disconnected while refreshing inventory.");
            }
            // A null token asks for the first page; each page's INAPP_CONTINUATION_TOKEN asks for
            // the next, and an empty or missing token ends the loop.
            String continueToken = null;
            do {
                Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", continueToken);
                int response = IabHelper.getResponseCodeFromBundle(owned);
                if (response != 0) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (dataList == null || signatureList == null) {
                    throw new IabException(-1002, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                // The lists are parallel: signature i belongs to purchase data i.
                for (int i = 0; i < dataList.size(); i++) {
                    String data = dataList.get(i);
                    if (Security.verifyPurchase(helper.signatureBase64, data, signatureList.get(i))) {
                        Purchase purchase = new Purchase("inapp", data);
                        // A SKU seen again replaces the earlier entry.
                        inventory.purchaseMap.put(purchase.sku, purchase);
                    } else {
                        IabHelper.logError("Purchase signature verification FAILED; not adding item.");
                    }
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (IabException e) {
            // The exception carries its own result, such as the service's code or -1002 for
            // missing lists.
            result = e.result;
        } catch (RemoteException e) {
            result = new IabResult(-1001, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            result = new IabResult(-1002, "Error parsing JSON response while refreshing inventory.");
        }
        // Reached after success and after each caught failure, so a later query is not blocked by
        // a stale flag.
        helper.flagEndAsync();
        final IabResult finalResult = result;
        // Purchases from pages read before an error are dropped: if page one parses and page two
        // answers 6, the listener gets code 6 and a null inventory.
        final Inventory finalInventory = result.response == 0 ? inventory : null;
        if (!helper.disposed) {
            handler.post(() -> billingService.onQueryInventoryFinished(finalResult, finalInventory));
        }
    }
}
