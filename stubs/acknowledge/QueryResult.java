// Stand-in for the Play Billing library's AcknowledgePurchaseParams (decompiled into acknowledge).
package acknowledge;

public final class QueryResult {
    public String purchaseToken;
}
