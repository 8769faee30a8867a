package com.quanevex.billing.google.v3;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases an inventory query found, by SKU.
 */
public class Inventory {
    public final Map<String, Purchase> purchaseMap = new HashMap<>();
}
