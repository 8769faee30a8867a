package com.quanevex.billing.google.v4;

import com.android.billingclient.api.Purchase;
import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingListener;

import app.dispatch.BillingResult;
import playbilling.PurchasesListener;

import java.util.ArrayList;
import java.util.List;

class BillingService$2 implements PurchasesListener {

	public final BillingService service;
	public BillingService$2(BillingService service)
	{
		this.service = service;
	}

	/**
	 * Called to notify that an update to Google Play Store purchases was available
	 * and was retrieved asynchronously via a query purchases type call.
	 */
	@Override
	public final void onPurchasesResult(BillingResult result, List list) {
		BillingListener listener = service.billing;
		Billing.ResponseCode code = BillingService.toResponseCode(result);
		ArrayList<Billing.Purchase> purchases;

		if (list == null) {
			purchases = null;
		} else {
			ArrayList<Billing.Purchase> arrayList = new ArrayList<Billing.Purchase>();
			for (Purchase purchase : (List<Purchase>) list)
				arrayList.add(BillingService.toPurchase(purchase));

			purchases = arrayList;
		}
		listener.onRestored(null, code, purchases);
	}
}
