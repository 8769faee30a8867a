/*
 * Checks purchase signature verification in both billing providers with RSA key pairs generated
 * for each test instance. For v3, Security.verifyPurchase is given Base64 public keys and
 * SHA1withRSA signatures made by the helpers below. For v4, purchases are fed straight into the
 * provider's onPurchasesUpdated. The outcome is then read from the latest toast, canPurchase,
 * isPurchased and the banner.
 */
package com.quanevex.billing

import android.view.View
import app.dispatch.BillingConstants
import com.android.billingclient.api.Purchase
import com.quanevex.billing.google.v3.Security
import com.quanevex.billing.google.v4.GoogleBilling
import com.quanevex.postit.R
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
import org.robolectric.shadows.ShadowToast
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** Job 6: purchases count only when signed for the app's key. The keys here are made by the test alone. */
@RunWith(RobolectricTestRunner::class)
class SignatureTest {

    /**
     * Two independent pairs: appKey acts as the app's key, and otherKey signs purchases that must
     * be rejected.
     */
    private val appKey = keys()
    private val otherKey = keys()
    private val data = "{\"productId\":\"full\",\"orderId\":\"GPA.1\",\"purchaseState\":0}"

    @After
    fun tearDown() {
        Store.reset()
        stopKoin()
    }

    private fun keys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()

    private fun KeyPair.publicBase64(): String = Base64.getEncoder().encodeToString(public.encoded)

    /**
     * Signs the UTF-8 bytes of the text with SHA1withRSA and Base64-encodes the result, the form
     * verifyPurchase checks.
     */
    private fun KeyPair.sign(text: String): String = Base64.getEncoder().encodeToString(
        Signature.getInstance("SHA1withRSA").apply { initSign(private); update(text.toByteArray()) }.sign())

    @Test
    fun v3RejectsWhatIsNotSignedForTheAppKey() {
        val placeholder = RuntimeEnvironment.getApplication().getString(R.string.billing_public_key)
        // Rejected in turn: the app's resource key, a signature by the other key, altered data,
        // and an empty signature. Only matching key, data and signature pass.
        assertFalse(Security.verifyPurchase(placeholder, data, appKey.sign(data)))
        assertFalse(Security.verifyPurchase(appKey.publicBase64(), data, otherKey.sign(data)))
        assertFalse(Security.verifyPurchase(appKey.publicBase64(), data.replace("GPA.1", "GPA.2"), appKey.sign(data)))
        assertFalse(Security.verifyPurchase(appKey.publicBase64(), data, ""))
        assertTrue(Security.verifyPurchase(appKey.publicBase64(), data, appKey.sign(data)))
    }

    @Test
    fun v4CountsOnlyPurchasesSignedForTheAppKey() {
        Store.install()
        val activity = Robolectric.buildActivity(BoardsActivity::class.java).setup().get()
        val billing = activity.mBilling as GoogleBilling
        Store.idleUntil { billing.restored }
        val error = activity.getString(R.string.purchase_error)

        // The app's own key is a placeholder: nothing verifies against it.
        billing.service.onPurchasesUpdated(BillingConstants.OK, listOf(Purchase(data, appKey.sign(data))))
        // A purchase that fails verification ends in the purchase_error toast and grants nothing.
        assertEquals(error, ShadowToast.getTextOfLatestToast())
        // publicKey can be set directly, so the provider is switched to appKey. A signature by
        // otherKey is still rejected, and canPurchase stays true.
        billing.publicKey = appKey.publicBase64()
        ShadowToast.reset()
        billing.service.onPurchasesUpdated(BillingConstants.OK, listOf(Purchase(data, otherKey.sign(data))))
        assertEquals(error, ShadowToast.getTextOfLatestToast())
        assertTrue(activity.canPurchase())

        // Only a purchase signed for the key in publicKey is accepted: success toast, "full"
        // owned, canPurchase false and the banner GONE.
        billing.service.onPurchasesUpdated(BillingConstants.OK, listOf(Purchase(data, appKey.sign(data))))
        assertEquals(activity.getString(R.string.purchase_success), ShadowToast.getTextOfLatestToast())
        assertTrue(billing.isPurchased("full"))
        assertFalse(activity.canPurchase())
        assertEquals(View.GONE, Store.banner(activity).visibility)
    }
}
