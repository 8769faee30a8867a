package com.quanevex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.Toast;

import com.quanevex.billing.ui.BillingSelectActivity;
import com.quanevex.postit.R;

import java.util.ArrayList;

/**
 * The loaded billing providers. With more than one, a purchase first lets the user pick the
 * provider in BillingSelectActivity.
 */
public class BillingController extends ArrayList<Billing>
{
	/** The process-wide controller; BillingSelectActivity fails with result -2 while it is null. */
	public static BillingController instance = new BillingController();

	/** The activity and item of the purchase waiting for a provider choice. */
	public Activity pendingActivity;
	public String pendingItemId;

	public static BillingController getInstance()
	{
		return instance;
	}

	/**
	 * Purchases the item through the only provider, or opens BillingSelectActivity (request 7100)
	 * to pick one when there are several.
	 *
	 * @return {@code false} if no provider is supported or the purchase could not be started
	 */
	public boolean startPurchase(Context context, String itemId, BillingListener listener)
	{
		boolean supported = false;
		for (Billing billing : this)
			supported |= billing.isSupported();
		if (!supported)
		{
			Toast.makeText(context, context.getString(R.string.warnNoBillingProviderFound), Toast.LENGTH_LONG).show();
			return false;
		}

		Context base = context;
		while (!(base instanceof Activity) && base instanceof ContextWrapper)
			base = ((ContextWrapper) base).getBaseContext();
		Activity activity = base instanceof Activity ? (Activity) base : null;

		if (size() == 1 && activity != null)
		{
			Billing billing = get(0);
			billing.setListener(listener);
			return billing.purchase(activity, itemId);
		}

		pendingActivity = activity;
		pendingItemId = itemId;
		Intent intent = new Intent(context, BillingSelectActivity.class);
		intent.putExtra("itemId", itemId);
		if (activity != null)
		{
			activity.startActivityForResult(intent, 7100);
		}
		else
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		return true;
	}
}
