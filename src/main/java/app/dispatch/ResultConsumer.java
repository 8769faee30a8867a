/*
 * Routes a BillingResult to one of three targets by kind: kind 0 calls onSkuDetailsResult with
 * null as its second argument, kind 1 calls onAcknowledged, and any other kind calls handleResult
 * on a Coordinator. The target must have the type its kind expects.
 */
package app.dispatch;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {
    public final int kind;
    public final Object target;

    public ResultConsumer(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                ((ResultCallback) this.target).onSkuDetailsResult((BillingResult) obj, null);
                return;
            case 1:
                ((ResultListener) this.target).onAcknowledged((BillingResult) obj);
                return;
            default:
                ((Coordinator) this.target).handleResult((BillingResult) obj);
                return;
        }
    }
}
