// Stand-in for the Play Billing library's BillingFlowParams (decompiled into playbilling).
package playbilling;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import config.ClientConfig;

public final class BillingFlowParams {
    public boolean hasPackageName;
    public ClientConfig updateParams;
    public ArrayList<SkuDetails> skuDetails;
    public List<?> productDetailsParams;
}
