/*
 * Google Play implementation of the app's Billing API. createBilling reads the public key, and
 * when the Play Store package is installed it creates a BillingService, links it both ways with
 * this object and starts a billing client with the service as listener. purchase and restore start
 * asynchronous queries on service.client and return at once. Their results come back through
 * BillingService and its helper listeners into the BillingListener methods here, which forward
 * them to the inherited notify methods. destroy ends the connection and clears service.client,
 * after which purchase and isSupported return false.
 */
package com.quanevex.billing.google.v4;

import query.QueryRequest;

import tasks.ProductDetailsTask;

import config.ClientConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingListener;
import com.quanevex.billing.util.MarketHelper;
import com.google.android.gms.internal.play_billing.zzco;
import com.google.android.gms.internal.play_billing.zze;

import app.dispatch.BillingClient;
import app.dispatch.BillingResult;
import playbilling.ClientBuilder;
import app.dispatch.Coordinator;
import app.dispatch.BillingConstants;
import playbilling.QueryHistoryTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GoogleBilling extends Billing implements BillingListener
{
	public BillingService service;
	public String publicKey;

	public static Billing createBilling(Context context, BillingListener billingListener)
	{
		GoogleBilling googleBilling;
		// Reads a string resource by numeric id; a null or empty value means no Google billing
		// object is created and the caller gets null.
		String pubKey = context.getResources().getString(2131755009);
		if(pubKey == null || pubKey.length() == 0)
			return null;
		googleBilling = new GoogleBilling(context, billingListener);
		googleBilling.publicKey = pubKey;

		if (googleBilling.publicKey.length() == 0)
			throw new IllegalArgumentException("Public key is missing");
		
		// A disabled instance is returned without a service or client.
		if(googleBilling.disabled)
			return googleBilling;
		String str = googleBilling.publicKey;
		// Keys shorter than 10 characters are rejected with an exception rather than a null
		// return.
		if(str == null || str.length() < 10)
			throw new IllegalArgumentException("No app key defined");
		// Without the Play Store package the object is still returned, but service stays null.
		if(googleBilling.isAvailable())
		{
			Context appContext = googleBilling.context;
			BillingService billingService = new BillingService();
			billingService.billing = googleBilling;
			googleBilling.service = billingService;

			ClientBuilder clientBuilder = new ClientBuilder(appContext);
			clientBuilder.config = new ClientConfig(9);
			clientBuilder.listener = billingService;
			if (appContext == null)
				throw new IllegalArgumentException("Please provide a valid Context.");
			if (clientBuilder.listener == null)
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			if (clientBuilder.config == null)
				throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
			BillingClient client;
			if (clientBuilder.listener != null)
			{
				ClientConfig config = clientBuilder.config;
				BillingService listener = clientBuilder.listener;
				// useCoordinator decides which client class is built; both get the same config,
				// context and service as listener.
				if (clientBuilder.useCoordinator())
					client = new Coordinator(config, appContext, listener);
				else
					client = new BillingClient(config, appContext, listener);
			}
			else
			{
				ClientConfig config = clientBuilder.config;
				if (clientBuilder.useCoordinator())
					client = new Coordinator(config, appContext);
				else
					client = new BillingClient(config, appContext);
			}
			billingService.client = client;
			// The service is passed to startConnection, and its onSetupFinished turns a setup
			// result into onInitCompleted.
			client.startConnection(billingService);
		}
		return googleBilling;
	}

	public GoogleBilling(Context context, BillingListener billingListener)
	{
		super(context, billingListener);
	}
	

	@Override
	public void destroy()
	{
		if(service != null && service.client != null)
		{
			service.client.endConnection();
			// Clearing the client makes later purchase, restore and isSupported calls take their
			// no-client paths.
			service.client = null;
		}
	}

	/**
	 * Purchases are acknowledged when they arrive, so nothing is consumed here.
	 */
	@Override
	public final void consume()
	{
	}

	/**
	 * Starts the purchase flow for the specified product.
	 * 
	 * @param activity
	 *            The current Activity
	 * @param productId
	 *            The product identifier of the product to be purchased
	 * @return {@code false} if no billing client is available
	 */
	@Override
	public final boolean purchase(Activity activity, String productId)
	{
		boolean z;
		// Precondition: service must be set, which createBilling does only when isAvailable was
		// true.
		if (service.client == null)
		{
			z = false;
		}
		else
		{
			// The product id is wrapped in a one-element SKU list; the details callback later
			// launches the flow with this activity.
			ArrayList<String> productIds = new ArrayList<>();
			productIds.add(productId);
			ArrayList<String> skuList = new ArrayList<>(productIds);
			BillingClient client = service.client;
			QueryRequest request = new QueryRequest();
			request.skuList = skuList;
			client.querySkuDetails(request, new BillingService$3(service, activity));
			// true only means the query was issued; the purchase outcome reaches onPurchased
			// later.
			z = true;
		}
		return z;
	}

	/**
	 * Queries the owned in-app purchases; the result is reported through {@link #onRestored}.
	 */
	@Override
	public final boolean restore()
	{
		boolean z = false;
		if (service != null)
		{
			BillingClient client = service.client;
			if (client != null)
			{
				BillingService$2 purchasesListener = new BillingService$2(service);
				// Each failure branch reports through the same listener at once, and the method
				// still returns true in these cases.
				if (!client.isReady())
				{
					BillingResult result = BillingConstants.SERVICE_DISCONNECTED;
					client.logResult(2, 9, result);
					purchasesListener.onPurchasesResult(result, zzco.zzl());
				}
				else if (TextUtils.isEmpty("inapp"))
				{
					zze.zzl("BillingClient", "Please provide a valid product type.");
					BillingResult result = BillingConstants.INVALID_PRODUCT_TYPE;
					client.logResult(50, 9, result);
					purchasesListener.onPurchasesResult(result, zzco.zzl());
				}
				else if (BillingClient.submit(new QueryHistoryTask(client, purchasesListener), 30000L,
						new ProductDetailsTask(client, purchasesListener, 3), client.getHandler(), client.getExecutor()) == null)
				{
					// A null return from submit means the task was not started, so the client's
					// error result is reported in its place.
					BillingResult result = client.getErrorResult();
					client.logResult(25, 9, result);
					purchasesListener.onPurchasesResult(result, zzco.zzl());
				}
				z = true;
			}
		}
		return z;
	}

	@Override
	public String getDisplayName()
	{
		return "Google Play";
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(service == null)
			return false;
		// Activity results are not consumed here; both paths return false.
		return false;
	}

	@Override
	public int getIconId()
	{
		return 2131231025;
		
	}

	@Override
	public boolean isAvailable()
	{
		PackageManager packageManager = context.getPackageManager();
		try
		{
			// The presence of the com.android.vending package decides availability; a failed
			// lookup is caught and reported as unavailable.
			packageManager.getPackageInfo("com.android.vending", PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		}
		catch (Exception e)
		{
			Log.w("GoogleBilling", "GooglePlay billing package now available.");
			return false;
		}
	}

	@Override
	public boolean isSupported()
	{
		BillingClient client = service.client;
		if (client == null)
		{
			Log.e("BillingService", "Cannot check billing support: no client initialized");
			return false;
		}
		return client.isReady();
	}
	
	@Override
	public void onConsumed(Billing billing, Billing.Purchase purchase, Billing.ResponseCode ResponseCode)
	{
		Objects.toString(purchase);
		Objects.toString(ResponseCode);
		// getClass() throws NullPointerException for a null response code before the listener is
		// called.
		ResponseCode.getClass();
		// Forwards with this object as the source, and does nothing if no listener is set.
		if(listener != null)
			listener.onConsumed(this, purchase, ResponseCode);
	}
	@Override
	public void onInitCompleted(Billing billing, Billing.ResponseCode ResponseCode, boolean isSupported)
	{
		// The billing argument is ignored; BillingService passes null for it.
		notifyInitCompleted(ResponseCode, isSupported);
	}

	@Override
	public void onPurchased(Billing billing, Billing.Purchase purchase, Billing.ResponseCode ResponseCode)
	{
		notifyPurchased(purchase, ResponseCode);
	}

	@Override
	public void onRestored(Billing billing, Billing.ResponseCode ResponseCode, List<Billing.Purchase> purchases)
	{
		notifyRestored(ResponseCode, purchases);
	}

	public boolean openMarketActivity()
	{
		return MarketHelper.openMarket(context);
	}

}
