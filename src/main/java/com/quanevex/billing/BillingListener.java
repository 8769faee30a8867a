/*
 * Billing calls these after updating its own state, so owned, restored and initialized already
 * reflect the outcome a listener is told.
 */
package com.quanevex.billing;

import java.util.List;

/**
 * Hears the outcomes a {@link Billing} provider reports.
 */
public interface BillingListener
{
	/**
	 * purchase may be null; RESULT_ALREADY_OWNED is followed by a restore.
	 */
	void onPurchased(Billing billing, Billing.Purchase purchase, Billing.ResponseCode responseCode);

	void onRestored(Billing billing, Billing.ResponseCode responseCode, List<Billing.Purchase> purchases);

	void onInitCompleted(Billing billing, Billing.ResponseCode responseCode, boolean supported);

	void onConsumed(Billing billing, Billing.Purchase purchase, Billing.ResponseCode responseCode);
}
