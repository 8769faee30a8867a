package com.quanevex.billing;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One billing provider (a store). Providers report their outcomes to the listener; the purchases
 * they report as owned are kept so that the app can ask whether an item is owned.
 */
public abstract class Billing
{
	public enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_ALREADY_OWNED, RESULT_ITEM_UNAVAILABLE, RESULT_ERROR;

		public boolean isSuccess()
		{
			return this == RESULT_OK;
		}
	}

	/**
	 * A purchase reported by a store.
	 */
	public static class Purchase
	{
		public String orderId;
		/** The purchased item (product) id. */
		public String sku;

		@Override
		public String toString()
		{
			return "Purchase{orderId=" + orderId + ", sku=" + sku + "}";
		}
	}

	public final Context context;
	public BillingListener listener;
	/** Set once the provider has reported the end of its setup. */
	public boolean initialized;
	/** Billing stays off while a monkey test drives the UI, so random taps never reach a store. */
	public final boolean disabled;
	/** The purchases the store reported as owned, by the last restore and the purchases since. */
	public final List<Purchase> owned = new ArrayList<>();
	/** Whether a restore has answered OK. */
	public boolean restored;

	protected Billing(Context context, BillingListener listener)
	{
		this.context = context;
		this.listener = listener;
		this.disabled = ActivityManager.isUserAMonkey();
	}

	public void setListener(BillingListener listener)
	{
		this.listener = listener;
	}

	/**
	 * @return whether the store reported the item as owned
	 */
	public boolean isPurchased(String itemId)
	{
		for (Purchase purchase : owned)
			if (itemId.equals(purchase.sku))
				return true;
		return false;
	}

	/**
	 * Starts the purchase of an item; the outcome is reported through {@link BillingListener#onPurchased}.
	 *
	 * @return {@code false} if the purchase could not be started
	 */
	public boolean purchase(Activity activity, String itemId)
	{
		return launchPurchase(activity, itemId);
	}

	/**
	 * Queries the owned purchases; the outcome is reported through {@link BillingListener#onRestored}.
	 *
	 * @param force {@code false} skips the query once a restore has answered OK
	 * @return {@code false} if no query was started
	 */
	public boolean restore(boolean force)
	{
		if (!force && restored)
			return false;
		return restore();
	}

	public boolean restore()
	{
		return restorePurchases();
	}

	/**
	 * Providers that start their purchase flow in {@link #purchase} do not use this one.
	 */
	public boolean launchPurchase(Activity activity, String itemId)
	{
		Log.w("Billing", getDisplayName() + " cannot launch a purchase of " + itemId);
		return false;
	}

	/**
	 * Providers that query their purchases in {@link #restore()} do not use this one.
	 */
	public boolean restorePurchases()
	{
		Log.w("Billing", getDisplayName() + " cannot restore purchases");
		return false;
	}

	public void consume()
	{
		throw new UnsupportedOperationException(getDisplayName() + " does not consume purchases");
	}

	/**
	 * Queries the owned purchases again.
	 */
	public void refresh()
	{
		restore();
	}

	public abstract void destroy();

	/**
	 * @return {@code true} if the activity result belonged to this provider
	 */
	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * @return whether the provider's store is installed
	 */
	public abstract boolean isAvailable();

	/**
	 * @return whether the store is connected and supports in-app purchases
	 */
	public abstract boolean isSupported();

	public abstract String getDisplayName();

	public abstract int getIconId();

	protected void notifyInitCompleted(ResponseCode responseCode, boolean supported)
	{
		initialized = true;
		if (listener != null)
			listener.onInitCompleted(this, responseCode, supported);
	}

	protected void notifyPurchased(Purchase purchase, ResponseCode responseCode)
	{
		if (responseCode.isSuccess() && purchase != null)
			owned.add(purchase);
		if (listener != null)
			listener.onPurchased(this, purchase, responseCode);
		// The store names no purchase then, so the owned ones are queried.
		if (responseCode == ResponseCode.RESULT_ALREADY_OWNED)
			restore();
	}

	protected void notifyRestored(ResponseCode responseCode, List<Purchase> purchases)
	{
		if (responseCode.isSuccess())
		{
			owned.clear();
			if (purchases != null)
				owned.addAll(purchases);
			restored = true;
		}
		if (listener != null)
			listener.onRestored(this, responseCode, purchases);
	}
}
