// Stand-in for an internal Play Billing library type: a listener of an int result.
package com.google.android.gms.internal.play_billing;

public abstract class zzaw {
    public abstract void zza(int i);
}
