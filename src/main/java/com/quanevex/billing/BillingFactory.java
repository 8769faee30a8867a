package com.quanevex.billing;

/**
 * Tells whether the billing providers have been loaded.
 */
public class BillingFactory
{
	/** Set once the providers of the BillingController have been loaded. */
	public static boolean initialized;
}
