/*
 * Robolectric tests of how the banner ad and the remove-ads menu item follow the billing
 * provider's state on the boards and board screens. Each test builds a fresh BoardsActivity,
 * optionally after Store.install() and after seeding PlayStore.owned. It then drives the looper
 * with Store.idleUntil until the provider has restored. Only then does it assert on canPurchase,
 * the banner's visibility and the menu.
 */
package com.quanevex.billing

import android.content.Intent
import android.view.View
import com.google.android.gms.ads.AdSize
import com.quanevex.billing.google.v4.GoogleBilling
import com.quanevex.postit.R
import com.quanevex.postit.board.BoardActivity
import com.quanevex.postit.boards.BoardsActivity
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast
import playbilling.PlayStore

/** Jobs 1-3: the banner of both screens, the provider the screens load, and the remove-ads menu item. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @After
    fun tearDown() {
        // Both steps are needed: each test's application calls startKoin again, and that fails
        // while an earlier Koin context is still running.
        Store.reset()
        stopKoin()
    }

    /** Menu.FIRST + 2, the boards screen's remove-ads item. */
    private val removeAdsId = 3

    private fun hasRemoveAds(activity: BoardsActivity): Boolean {
        val menu = RoboMenu(activity)
        // onCreateOptionsMenu fills a RoboMenu directly. The item counts as present only when it
        // was added with id 3 for the current purchase state.
        activity.onCreateOptionsMenu(menu)
        return menu.findItem(removeAdsId) != null
    }

    @Test
    fun bothScreensShowTheBanner() {
        val boards = Robolectric.buildActivity(BoardsActivity::class.java).setup().get()
        val ad = Store.banner(boards)
        assertEquals(AdSize.SMART_BANNER, ad.adSize)
        assertEquals(boards.getString(R.string.banner_ad_unit_id), ad.adUnitId)
        assertEquals(View.VISIBLE, ad.visibility)
        // With nothing owned, hideAd and showAd switch the boards banner between GONE and VISIBLE.
        boards.hideAd()
        assertEquals(View.GONE, ad.visibility)
        boards.showAd()
        assertEquals(View.VISIBLE, ad.visibility)

        val intent = Intent(boards, BoardActivity::class.java).putExtra(BoardActivity.KEY_ID, 0)
        val board = Robolectric.buildActivity(BoardActivity::class.java, intent).setup().get()
        // The board screen is opened on board 0 through KEY_ID and carries the full-size banner,
        // unlike the smart banner of the boards list.
        assertEquals(AdSize.FULL_BANNER, Store.banner(board).adSize)
        assertEquals(View.VISIBLE, Store.banner(board).visibility)
    }

    @Test
    fun providerConnectsAndRestoresWhenTheStoreIsInstalled() {
        // No store app: the provider is dropped, the ads stay and the menu item says so.
        var activity = Robolectric.buildActivity(BoardsActivity::class.java).setup().get()
        assertNull(activity.mBilling)
        assertTrue(activity.canPurchase())
        shadowOf(activity).clickMenuItem(removeAdsId)
        assertEquals("Billing not supported", ShadowToast.getTextOfLatestToast())

        Store.install()
        activity = Robolectric.buildActivity(BoardsActivity::class.java).setup().get()
        val billing = activity.mBilling as GoogleBilling
        // Restoring completes only as the looper runs, so the test idles until restored is true.
        // owned is then empty because nothing was seeded.
        Store.idleUntil { billing.restored }
        assertTrue(billing.initialized)
        assertTrue(billing.isSupported())
        assertTrue(billing.owned.isEmpty())
        assertTrue(activity.canPurchase())
        assertEquals(View.VISIBLE, Store.banner(activity).visibility)
    }

    @Test
    fun ownedFullHidesTheBannerAndTheMenuItem() {
        Store.install()
        // Test only: the store reports "full" as owned.
        PlayStore.owned.add(Purchase("{\"productId\":\"full\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"t\"}", "sig"))
        val activity = Robolectric.buildActivity(BoardsActivity::class.java).setup().get()
        Store.idleUntil { activity.mBilling!!.restored }
        // Once restoring reports "full" owned, canPurchase() is false and the banner is already
        // GONE before any showAd call.
        assertFalse(activity.canPurchase())
        assertEquals(View.GONE, Store.banner(activity).visibility)
        // Closing a note shows the banner again only while the ads are not bought.
        activity.showAd()
        assertEquals(View.GONE, Store.banner(activity).visibility)
        assertFalse(hasRemoveAds(activity))
    }

    @Test
    fun removeAdsPurchaseEndsUnpaid() {
        Store.install()
        val activity = Robolectric.buildActivity(BoardsActivity::class.java).setup().get()
        Store.idleUntil { activity.mBilling!!.restored }
        assertTrue(hasRemoveAds(activity))
        // Clearing the toast record first makes idleUntil wait for the toast of this purchase
        // rather than an earlier one.
        ShadowToast.reset()
        shadowOf(activity).clickMenuItem(removeAdsId)
        Store.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // The purchase ends with purchase_error, so nothing becomes owned: canPurchase stays true
        // and the banner stays visible.
        assertEquals(activity.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.canPurchase())
        assertEquals(View.VISIBLE, Store.banner(activity).visibility)
    }
}
