/*
 * Receives the outcome of acknowledging a purchase and discards it without reporting anything.
 */
package com.quanevex.billing.google.v4;

import app.dispatch.BillingResult;
import app.dispatch.ResultListener;

import java.util.Objects;

class BillingService$1 implements ResultListener {
	@Override
	public final void onAcknowledged(BillingResult bil) {
		Objects.toString(bil);
	}
}
