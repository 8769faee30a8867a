// Stand-in for an internal Play Billing library type: a receiver of a result value.
package com.google.android.gms.internal.play_billing;

public interface zzr {
    void zzb(Object value);
}
