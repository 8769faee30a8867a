/*
 * Bridges billing-client callbacks to the GoogleBilling that owns it. Setup results become
 * onInitCompleted calls. Purchase updates are signature-checked, reported through onPurchased and
 * then acknowledged. Static converters turn client results and purchases into the app's Billing
 * types. GoogleBilling.createBilling sets the billing and client fields before the connection
 * starts, and acknowledgements are sent through that client.
 */
package com.quanevex.billing.google.v4;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingListener;

import acknowledge.QueryResult;

import app.dispatch.BillingClient;
import app.dispatch.BillingResult;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.json.JSONObject;

public class BillingService
{
	public GoogleBilling billing;
	public BillingClient client;

	public static Billing.ResponseCode toResponseCode(BillingResult result)
	{
		// Any code other than 0, such as 7, maps to RESULT_ERROR.
		return (result.responseCode == 0) ?  Billing.ResponseCode.RESULT_OK : Billing.ResponseCode.RESULT_ERROR;
	}

	public static Billing.Purchase toPurchase(Purchase purchase)
	{
		Billing.Purchase p = new Billing.Purchase();
		JSONObject jsonObject = purchase.c;
		String orderid = jsonObject.optString("orderId");
		// An empty or absent orderId becomes null rather than an empty string.
		p.orderId = TextUtils.isEmpty(orderid) ? null : orderid;
		p.sku = jsonObject.optString("productId");
		jsonObject.optLong("purchaseTime");
		jsonObject.optString("developerPayload");
		return p;
	}

	/**
	 * Called by {@link #client} when its setup has finished.
	 * 
	 * @param result
	 *            The result of the setup.
	 */
	public final void onSetupFinished(BillingResult result)
	{
		boolean ok = result != null && result.responseCode == 0;
		if (!ok)
		{
			Log.e("BillingService", "Setup error: " + result);
			billing.onInitCompleted(null, toResponseCode(result), false);
		}
		else
		{
			billing.onInitCompleted(null, Billing.ResponseCode.RESULT_OK, client.isReady());
		}
	}

	public final void onPurchasesUpdated(BillingResult result, List list)
	{
		boolean ok = result != null && result.responseCode == 0;
		if (!ok)
		{
			billing.onPurchased(null, null, toResponseCode(result));
		}
		else
		{
			for (Purchase purchase : (List<Purchase>) list)
			{
				// A purchase whose signature fails is reported as RESULT_ERROR with no purchase
				// object and is not acknowledged; the loop then moves to the next purchase.
				if (!isSignatureValid(purchase))
				{
					Log.e("BillingService", "Purchase signature verification failed");
					billing.onPurchased(null, null, Billing.ResponseCode.RESULT_ERROR);
					continue;
				}
				// Purchases with purchaseState 4 are neither reported nor acknowledged; a missing
				// state defaults to 1 and goes through.
				if (purchase.c.optInt("purchaseState", 1) == 4)
					continue;
				Billing.ResponseCode c = toResponseCode(result);
				billing.onPurchased(null, toPurchase(purchase), c);
				// Acknowledgement follows only a successful report, so the listener has already
				// seen the purchase before it is sent.
				if(c.isSuccess())
					acknowledgePurchase(purchase);
			}
		}
	}

	private boolean isSignatureValid(Purchase purchase)
	{
		String key = billing == null ? null : billing.publicKey;
		String data = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		// A missing key, data or signature fails verification instead of throwing.
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature))
			return false;
		try
		{
			// The key is Base64-decoded X.509 public key bytes, and the signature is checked as
			// SHA1withRSA over the UTF-8 bytes of the original purchase JSON; any parsing or
			// crypto exception counts as invalid.
			PublicKey publicKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Log.e("BillingService", "Signature verification error", e);
			return false;
		}
	}

	private void acknowledgePurchase(Purchase purchase){
		JSONObject jsonObject = purchase.c;
		int responseState = jsonObject.optInt("purchaseState", 1);
		if (responseState == 4) {
			return;
		}
		// A missing acknowledged flag defaults to true, so only purchases explicitly marked
		// unacknowledged are sent to the client.
		boolean acknowledged = jsonObject.optBoolean(
				"acknowledged", true);
		if (!acknowledged) {
			String token = jsonObject.optString("token",
					jsonObject.optString("purchaseToken"));
			if (token == null) {
				throw new IllegalArgumentException(
						"Purchase token must be set");
			}
			QueryResult acknowledgePurchaseParams = new QueryResult();
			acknowledgePurchaseParams.purchaseToken = token;
			client.acknowledgePurchase(acknowledgePurchaseParams,
					new BillingService$1());
		}
	}

}
