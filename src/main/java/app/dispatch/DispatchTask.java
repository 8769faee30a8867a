/*
 * Defers one coordinator call: kind 0 passes first and second to query as a request and a
 * callback, and any other kind passes them to deliverResult as a result and a listener. The casts
 * are unchecked, so both objects must match the kind.
 */
package app.dispatch;

import query.QueryRequest;
import acknowledge.QueryResult;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Coordinator coordinator;
    public final Object first;
    public final Object second;

    public DispatchTask(Coordinator coordinator, Object obj, Object obj2, int i) {
        this.kind = i;
        this.coordinator = coordinator;
        this.first = obj;
        this.second = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.coordinator.query((QueryRequest) this.first, (ResultCallback) this.second);
                return;
            default:
                this.coordinator.deliverResult((QueryResult) this.first, (ResultListener) this.second);
                return;
        }
    }
}
