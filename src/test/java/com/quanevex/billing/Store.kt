package com.quanevex.billing

import android.content.pm.PackageInfo
import android.os.Looper
import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import com.quanevex.postit.AdActivity
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playbilling.PlayStore

/** Test-side store set-up: installs the store app, waits for its answers, finds the banner, and resets the process-wide billing state. */
object Store {
    fun install() {
        val info = PackageInfo()
        info.packageName = PlayStore.PACKAGE
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    /** The store answers on the main thread, some after a worker thread: idle until [done]. */
    fun idleUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("the store did not answer")
    }

    /** The banner AdActivity puts over the screen's content. */
    fun banner(activity: AdActivity): AdView {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<AdView>().single()
    }

    fun reset() {
        PlayStore.owned.clear()
        BillingController.instance = BillingController()
        BillingFactory.initialized = false
    }

    /** Records what a provider reports. */
    class Recorder : BillingListener {
        val events = ArrayList<String>()
        override fun onPurchased(billing: Billing, purchase: Billing.Purchase?, responseCode: Billing.ResponseCode) {
            events.add("purchased ${purchase?.sku} $responseCode")
        }
        override fun onRestored(billing: Billing, responseCode: Billing.ResponseCode, purchases: List<Billing.Purchase>?) {
            events.add("restored $responseCode ${purchases?.map { it.sku }}")
        }
        override fun onInitCompleted(billing: Billing, responseCode: Billing.ResponseCode, supported: Boolean) {
            events.add("init $responseCode $supported")
        }
        override fun onConsumed(billing: Billing, purchase: Billing.Purchase, responseCode: Billing.ResponseCode) {
            events.add("consumed")
        }
    }
}
