// Stand-in for the Play Billing library's SkuDetailsResponseListener (decompiled into app.dispatch).
package app.dispatch;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public interface ResultCallback {
    void onSkuDetailsResult(BillingResult result, ArrayList<SkuDetails> list);
}
