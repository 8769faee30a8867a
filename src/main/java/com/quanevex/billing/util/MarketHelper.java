package com.quanevex.billing.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the app's page in the store app.
 */
public class MarketHelper
{
	/**
	 * @return {@code false} if no store app can show the page
	 */
	public static boolean openMarket(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			Log.w("MarketHelper", "No store app: " + e);
			return false;
		}
	}
}
