/*
 * Robolectric tests of choosing among billing providers held by the shared BillingController. With
 * several supported providers, startPurchase opens BillingSelectActivity for a result; its list
 * offers each provider and starts the purchase on the clicked one. With no supported provider it
 * shows a warning toast. The select screen finishes at once with result code -1 while a controller
 * exists, or -2 without one. PaymentPreference fills the controller itself and shows a purchase
 * failure as its summary.
 */
package com.quanevex.billing

import android.widget.ListView
import android.widget.TextView
import com.quanevex.billing.google.v4.GoogleBilling
import com.quanevex.billing.ui.BillingSelectActivity
import com.quanevex.billing.ui.PaymentDialogFragment
import com.quanevex.billing.ui.PaymentPreference
import com.quanevex.billing.ui.ProviderList
import com.quanevex.postit.R
import com.quanevex.postit.boards.BoardsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 4: the provider choice of BillingController, BillingSelectActivity, PaymentDialogFragment and PaymentPreference. */
@RunWith(RobolectricTestRunner::class)
class ProviderChoiceTest {

    @After
    fun tearDown() {
        Store.reset()
        stopKoin()
    }

    private fun boards() = Robolectric.buildActivity(BoardsActivity::class.java).setup().get()

    @Test
    fun severalProvidersOpenTheChoiceAndPurchaseThere() {
        Store.install()
        val activity = boards()
        val controller = BillingController.getInstance()
        // Two v4 providers with no listener are added, and the test idles until every provider in
        // the controller is supported; the choice list then holds exactly 2 rows.
        repeat(2) { controller.add(GoogleBilling.createBilling(activity, null)) }
        Store.idleUntil { controller.all { it.isSupported() } }

        assertTrue(controller.startPurchase(activity, "full", Store.Recorder()))
        // The choice screen is started for a result with request code 7100, and its intent is
        // reused to build that screen.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7100, started.requestCode)
        assertEquals(BillingSelectActivity::class.java.name, started.intent.component!!.className)

        val select = Robolectric.buildActivity(BillingSelectActivity::class.java, started.intent).setup().get()
        val list = select.findViewById<ListView>(R.id.listBanks)
        assertEquals(2, list.adapter.count)
        // getView builds the row for position 1, so its label can be read and the same view passed
        // to performItemClick.
        val row = (list.adapter as ProviderList).getView(1, null, list)
        assertEquals("Google Play", row.findViewById<TextView>(R.id.textBillingProvider).text.toString())
        list.performItemClick(row, 1, 1)
        Store.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // The purchase started from the choice screen fails with RESULT_ERROR, and the provider at
        // index 1 does not own "full" afterwards.
        assertEquals("Failed to purchase: RESULT_ERROR", ShadowToast.getTextOfLatestToast())
        assertFalse(controller[1].isPurchased("full"))

        // The dialog form shows the same list layout.
        PaymentDialogFragment().show(activity.supportFragmentManager, "pay")
        // The fragment's view exists only after its transaction runs, so the test idles until the
        // view appears.
        Store.idleUntil { activity.supportFragmentManager.findFragmentByTag("pay")?.view != null }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("pay")!!.requireView().findViewById(R.id.listBanks))
    }

    @Test
    fun noSupportedProviderOrNoController() {
        Store.install()
        val activity = boards()
        val billing = GoogleBilling.createBilling(activity, null)
        // After destroy() the provider no longer counts, so startPurchase returns false and shows
        // warnNoBillingProviderFound.
        billing.destroy()
        BillingController.instance.add(billing)
        assertFalse(BillingController.instance.startPurchase(activity, "full", Store.Recorder()))
        assertEquals(activity.getString(R.string.warnNoBillingProviderFound), ShadowToast.getTextOfLatestToast())

        var select = Robolectric.buildActivity(BillingSelectActivity::class.java).create().get()
        // Created without an intent, the screen finishes during create with result code -1; once
        // the controller is set to null it finishes with -2.
        assertEquals(-1, shadowOf(select).resultCode)
        assertTrue(select.isFinishing)

        BillingController.instance = null
        select = Robolectric.buildActivity(BillingSelectActivity::class.java).create().get()
        assertEquals(-2, shadowOf(select).resultCode)
        assertTrue(select.isFinishing)
    }

    @Test
    fun paymentPreferenceLoadsProvidersAndShowsTheResult() {
        // Without the store app the provider is dropped and the preference may hide.
        val activity = boards()
        // canHide() is true here because no provider is kept without the store app.
        assertTrue(PaymentPreference(activity, null).canHide())

        // Resetting before installing clears the first setup, so the new preference leaves the
        // controller holding a single provider, a GoogleBilling.
        Store.reset()
        Store.install()
        val preference = PaymentPreference(activity, null)
        assertFalse(preference.canHide())
        val billing = BillingController.getInstance().single()
        assertTrue(billing is GoogleBilling)
        Store.idleUntil { billing.isSupported() }
        // purchaseId names the product a click buys. The failure is reported later, so the test
        // idles until the summary is set; it then reads a null product with RESULT_ERROR.
        preference.purchaseId = "full"
        preference.performClick()
        Store.idleUntil { preference.summary != null }
        assertEquals("Payment error: null RESULT_ERROR", preference.summary)
    }
}
