// Stand-in for the Play Billing library's shared BillingResult constants (decompiled into app.dispatch).
package app.dispatch;

public final class BillingConstants {
    public static final BillingResult OK = new BillingResult(0, "");
    public static final BillingResult USER_CANCELED = new BillingResult(1, "The store took no payment.");
    public static final BillingResult SERVICE_DISCONNECTED = new BillingResult(-1, "Service connection is disconnected.");
    public static final BillingResult SERVICE_TIMEOUT = new BillingResult(-3, "Timeout communicating with service.");
    public static final BillingResult ITEM_UNAVAILABLE = new BillingResult(4, "Item is not available for purchase.");
    public static final BillingResult INVALID_PRODUCT_TYPE = new BillingResult(5, "Invalid product type.");
    public static final BillingResult ERROR = new BillingResult(6, "Internal error.");
    public static final BillingResult ITEM_ALREADY_OWNED = new BillingResult(7, "Item is already owned.");
    public static final BillingResult ITEM_NOT_OWNED = new BillingResult(8, "Item is not owned.");
    /** The answer to a connection when the store app is missing. */
    public static final BillingResult result = new BillingResult(3, "Billing service unavailable on device.");

    private BillingConstants() {
    }
}
