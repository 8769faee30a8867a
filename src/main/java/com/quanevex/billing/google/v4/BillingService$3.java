/*
 * Continues a purchase after the product lookup. It receives the SKU details result and reports a
 * failed lookup or an unknown product to the billing listener through onPurchased. Otherwise it
 * builds billing-flow parameters for the first product and launches the purchase screen on the
 * stored activity. GoogleBilling.purchase creates one instance per purchase attempt, so each
 * activity belongs to exactly one attempt.
 */
package com.quanevex.billing.google.v4;

import config.ClientConfig;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;
import com.quanevex.billing.Billing;
import com.google.android.gms.internal.play_billing.zzco;

import playbilling.BillingFlowParams;
import app.dispatch.BillingResult;
import app.dispatch.ResultCallback;

import java.util.ArrayList;
import java.util.Objects;

class BillingService$3 implements ResultCallback {
	public final BillingService service;
	public final Activity activity;

	public BillingService$3(BillingService service, Activity activity)
	{
		this.service = service;
		this.activity = activity;
	}

	@Override
	public final void onSkuDetailsResult(BillingResult result, ArrayList list){
		BillingService service = this.service;
		// A null result counts as failure, so only response code 0 goes on to use the returned
		// products.
		boolean ok = result != null && result.responseCode == 0;
		if (!ok) {
			service.billing.onPurchased(null, null, BillingService.toResponseCode(result));
		} else if (list.isEmpty()) {
			service.billing.onPurchased(null, null, Billing.ResponseCode.RESULT_ITEM_UNAVAILABLE);
		} else {
			Objects.toString(list.get(0));
			// Only the first returned product is used, and the list handed to the flow holds
			// exactly this one entry.
			SkuDetails skuDetails = (SkuDetails) list.get(0);
			ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
			skuDetailsList.add(skuDetails);

			boolean empty = skuDetailsList.isEmpty();
			if (empty) {
				throw new IllegalArgumentException("Details of the products must be provided.");
			}
			if (empty) {
				throw null;
			}
			if (skuDetailsList.contains((Object) null)) {
				throw new IllegalArgumentException("SKU cannot be null.");
			}
			if (skuDetailsList.size() > 1) {
				SkuDetails first = skuDetailsList.get(0);
				String type = first.getType();
				int size = skuDetailsList.size();
				int i = 0;
				while (true) {
					if (i >= size) {
						break;
					}
					SkuDetails other = skuDetailsList.get(i);
					// Mixed types are rejected unless either side is play_pass_subs; for example
					// inapp against subs throws, while inapp against play_pass_subs passes.
					if (!type.equals("play_pass_subs") && !other.getType().equals("play_pass_subs") && !type.equals(other.getType())) {
						throw new IllegalArgumentException("SKUs should have the same type.");
					}
					i++;
				}
				String packageName = first.b.optString("packageName");
				int size2 = skuDetailsList.size();
				int j = 0;
				while (true) {
					if (j >= size2) {
						break;
					}
					SkuDetails other = skuDetailsList.get(j);
					if (!type.equals("play_pass_subs") && !other.getType().equals("play_pass_subs") && !packageName.equals(other.b.optString("packageName"))) {
						throw new IllegalArgumentException("All SKUs must have the same package name.");
					}
					j++;
				}
			}
			BillingFlowParams billingFlowParams = new BillingFlowParams();
			// Set only when the product's JSON carries a non-empty packageName.
			billingFlowParams.hasPackageName = !empty && !skuDetailsList.get(0).b.optString("packageName").isEmpty();
			boolean z = !TextUtils.isEmpty((String) null) || !TextUtils.isEmpty((String) null);
			boolean isEmpty = TextUtils.isEmpty((String) null);
			if (z && !isEmpty) {
				throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
			}
			billingFlowParams.updateParams = new ClientConfig(8);
			billingFlowParams.skuDetails = new ArrayList<>(skuDetailsList);
			billingFlowParams.productDetailsParams = zzco.zzl();
			// Hands the single-product parameters to the client together with the activity that
			// was passed to purchase.
			service.client.launchBillingFlow(this.activity, billingFlowParams);
		}
	}
}
