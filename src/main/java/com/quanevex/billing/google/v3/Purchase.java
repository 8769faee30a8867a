/*
 * Parses the service's purchase JSON into the shared orderId and sku fields, keeping the exact
 * text the signature was checked against.
 */
package com.quanevex.billing.google.v3;

import com.quanevex.billing.Billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the in-app billing service reports it (INAPP_PURCHASE_DATA).
 */
public class Purchase extends Billing.Purchase {
    public final String itemType;
    public final String originalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString does not throw on a missing key; only malformed JSON throws, from the
        // JSONObject constructor.
        orderId = o.optString("orderId");
        sku = o.optString("productId");
    }
}
