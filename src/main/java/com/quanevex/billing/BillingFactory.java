package com.quanevex.billing;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Loads billing providers by class name.
 */
public class BillingFactory
{
	/** Set once the providers of the BillingController have been loaded. */
	public static boolean initialized;

	/**
	 * Returns the first provider that loads and whose store is installed.
	 *
	 * @param providers
	 *            comma-separated class names, each with a public static
	 *            {@code createBilling(Context, BillingListener)}
	 * @return {@code null} if none loads
	 */
	public static Billing create(Context context, String providers, BillingListener listener)
	{
		for (String providerClass : providers.split(","))
		{
			try
			{
				Method method = Class.forName(providerClass).getMethod("createBilling", Context.class, BillingListener.class);
				Billing billing = (Billing) method.invoke(null, context, listener);
				if (billing != null && billing.isAvailable())
					return billing;
				if (billing != null)
					billing.destroy();
			}
			catch (Exception e)
			{
				Log.w("BillingFactory", "Failed to create billing provider: " + providerClass + " " + e);
			}
		}
		return null;
	}
}
