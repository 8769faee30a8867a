/*
 * Robolectric tests of the v3 billing provider: binding the store's billing service, restoring,
 * starting a purchase, handling activity results, and mapping raw response codes for v3 and v4.
 * connectedV3 registers a resolve entry for the service's bind intent and binds a
 * PlayStore.InAppBillingService to that component. It then creates the provider and idles until it
 * is initialised. A shared Recorder collects one string per callback ("init", "restored" or
 * "purchased"), which the tests compare in order and clear between phases.
 */
package com.quanevex.billing

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import com.quanevex.billing.google.v3.BillingServiceV3
import com.quanevex.billing.google.v3.GoogleBillingV3
import com.quanevex.billing.google.v3.IabResult
import com.quanevex.postit.boards.BoardsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playbilling.PlayStore

/** Job 5: the v3 provider on the store's in-app billing service (stand-in), and its activity-result branches. */
@RunWith(RobolectricTestRunner::class)
class GoogleBillingV3Test {

    /**
     * One recorder for the test instance; each test clears its events before the phase it checks.
     */
    private val recorder = Store.Recorder()

    @After
    fun tearDown() {
        Store.reset()
        stopKoin()
    }

    /** Installs the store app with its billing service, and sets up a v3 provider on it. */
    private fun connectedV3(): GoogleBillingV3 {
        Store.install()
        val app = RuntimeEnvironment.getApplication()
        val info = ResolveInfo()
        info.serviceInfo = ServiceInfo()
        info.serviceInfo.packageName = PlayStore.PACKAGE
        info.serviceInfo.name = "InAppBillingService"
        // Without this resolve entry the explicit bind intent finds no service, which is the case
        // the first test provokes by installing the store alone.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PlayStore.PACKAGE), info)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(PlayStore.PACKAGE, "InAppBillingService"), PlayStore.InAppBillingService())
        // The listener passed here receives the init, restore and purchase events. The cast
        // reaches v3-only members such as initialized and billingService.
        val billing = GoogleBillingV3.createBilling(app, recorder) as GoogleBillingV3
        Store.idleUntil { billing.initialized }
        return billing
    }

    @Test
    fun bindsTheStoreServiceRestoresAndPurchasesUnpaid() {
        // The store app without its billing service: setup fails.
        Store.install()
        val missing = GoogleBillingV3.createBilling(RuntimeEnvironment.getApplication(), recorder)
        assertFalse(missing.isSupported())
        // Setup without the service is already reported as a single RESULT_ERROR init with false,
        // with no idling before the check.
        assertEquals(listOf("init RESULT_ERROR false"), recorder.events)
        recorder.events.clear()

        val billing = connectedV3()
        assertTrue(billing.isSupported())
        // restore(true) returns true when the request is accepted. Its result arrives later as a
        // "restored" event with an empty list.
        assertTrue(billing.restore(true))
        Store.idleUntil { billing.restored }
        val activity = Robolectric.buildActivity(BoardsActivity::class.java).setup().get()
        assertTrue(billing.purchase(activity, "full"))
        // purchase returns true for a started request, but the recorded outcome is user-cancelled
        // with a null product, and "full" stays unowned.
        assertEquals(listOf("init RESULT_OK true", "restored RESULT_OK []", "purchased null RESULT_USER_CANCELED"),
            recorder.events)
        assertFalse(billing.isPurchased("full"))
    }

    @Test
    fun activityResultBranches() {
        val billing = connectedV3()
        // What a launched purchase flow sets (the stand-in never returns a buy intent).
        billing.billingService.helper.requestCode = 26001
        billing.billingService.helper.purchaseListener = billing.billingService
        recorder.events.clear()

        val data = "{\"productId\":\"full\",\"orderId\":\"GPA.1\"}"
        fun result(resultCode: Int, intent: Intent?): String {
            assertTrue(billing.handleActivityResult(26001, resultCode, intent))
            return recorder.events.removeAt(0)
        }
        // A request code other than the flow's is left unhandled and records no event.
        assertFalse(billing.handleActivityResult(7100, Activity.RESULT_OK, Intent()))
        // Traced cases: null data gives an error. Int RESPONSE_CODE 0 with data but no signature
        // gives an error. Long 0 with data and signature reads product "full" yet still ends in
        // RESULT_ERROR. Code 1 gives user-cancelled. A cancelled or unknown result code gives an
        // error even with code 0.
        assertEquals("purchased null RESULT_ERROR", result(Activity.RESULT_OK, null))
        assertEquals("purchased null RESULT_ERROR", result(Activity.RESULT_OK,
            Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)))
        assertEquals("purchased full RESULT_ERROR", result(Activity.RESULT_OK, Intent().putExtra("RESPONSE_CODE", 0L)
            .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")))
        assertEquals("purchased null RESULT_USER_CANCELED", result(Activity.RESULT_OK, Intent().putExtra("RESPONSE_CODE", 1)))
        assertEquals("purchased null RESULT_ERROR", result(Activity.RESULT_CANCELED, Intent().putExtra("RESPONSE_CODE", 0)))
        assertEquals("purchased null RESULT_ERROR", result(5, Intent().putExtra("RESPONSE_CODE", 0)))
        // No branch leaves "full" owned, and each handled call recorded exactly one event, so the
        // list ends empty.
        assertFalse(billing.isPurchased("full"))
        assertTrue(recorder.events.isEmpty())
    }

    @Test
    fun responseCodes() {
        // v3 maps 0, 1 and 7 to OK, user-cancelled and already-owned, and any other code, negative
        // ones included, to RESULT_ERROR.
        fun code(response: Int) = BillingServiceV3.toResponseCode(IabResult(response, null))
        assertEquals(Billing.ResponseCode.RESULT_OK, code(0))
        assertEquals(Billing.ResponseCode.RESULT_USER_CANCELED, code(1))
        assertEquals(Billing.ResponseCode.RESULT_ALREADY_OWNED, code(7))
        assertEquals(Billing.ResponseCode.RESULT_ERROR, code(4))
        assertEquals(Billing.ResponseCode.RESULT_ERROR, code(-1005))
        // The v4 mapping differs: only 0 is OK, so 1 and 7 become RESULT_ERROR there.
        fun v4(response: Int) = com.quanevex.billing.google.v4.BillingService.toResponseCode(app.dispatch.BillingResult(response, ""))
        assertEquals(Billing.ResponseCode.RESULT_OK, v4(0))
        assertEquals(Billing.ResponseCode.RESULT_ERROR, v4(1))
        assertEquals(Billing.ResponseCode.RESULT_ERROR, v4(7))
    }
}
