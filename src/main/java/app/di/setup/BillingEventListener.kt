/*
 * Reacts to billing events for an AdActivity by refreshing its ad state and telling the user how a
 * purchase went.
 */
package app.di.setup

import android.widget.Toast
import com.quanevex.billing.Billing
import com.quanevex.billing.BillingListener
import com.quanevex.postit.AdActivity
import com.quanevex.postit.R

/**
 * Billing Event Listener
 */
class BillingEventListener(val activity: AdActivity) : BillingListener {
  override fun onPurchased(
    billing: Billing,
    purchase: Billing.Purchase?,
    result: Billing.ResponseCode
  ) = when {
      // An already-owned item counts as a successful purchase, so both cases refresh the ad state
      // and show the success toast.
      result.isSuccess() || result == Billing.ResponseCode.RESULT_ALREADY_OWNED -> {
          activity.updateAdsState()
          Toast.makeText(activity.applicationContext, R.string.purchase_success, Toast.LENGTH_LONG).show()
      }
      else -> Toast.makeText(activity.applicationContext, R.string.purchase_error, Toast.LENGTH_LONG).show()
  }

  override fun onRestored(
    billing: Billing,
    ok: Billing.ResponseCode,
    purchases: List<Billing.Purchase>?
  ) {
    ok.toString()
    activity.updateAdsState()
  }

  override fun onInitCompleted(
    billing: Billing,
    ok: Billing.ResponseCode,
    doRestore: Boolean
  ) {
    if (doRestore) {
      // Restores only when the billing init asked for it; a null mBilling skips the restore.
      activity.mBilling?.restore(true)
    }
  }

  /**
   * Consumption results are ignored.
   */
  override fun onConsumed(
    billing: Billing,
    purchase: Billing.Purchase,
    paid: Billing.ResponseCode
  ) = Unit
}
