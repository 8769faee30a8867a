/*
 * Adapts an int callback to delegate.zzb by boxing the value, so zza(5) forwards Integer 5.
 */
package app.dispatch;

import com.google.android.gms.internal.play_billing.zzaw;
import com.google.android.gms.internal.play_billing.zzr;

public final class IntegerListener extends zzaw {
    public final zzr delegate;

    public IntegerListener(zzr zzrVar) {
        this.delegate = zzrVar;
    }

    @Override
    public final void zza(int i) {
        this.delegate.zzb(Integer.valueOf(i));
    }
}
