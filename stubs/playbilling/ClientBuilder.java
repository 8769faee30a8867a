// Stand-in for the Play Billing library's BillingClient.Builder (decompiled into playbilling).
package playbilling;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.quanevex.billing.google.v4.BillingService;

import config.ClientConfig;

public final class ClientBuilder {
    public final Context context;
    public ClientConfig config;
    public BillingService listener;

    public ClientBuilder(Context context) {
        this.context = context;
    }

    /** Whether the app's manifest enables billing overrides testing, served by the Coordinator client. */
    public boolean useCoordinator() {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null
                    && info.metaData.getBoolean("com.google.android.play.billingclient.enableBillingOverridesTesting", false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
