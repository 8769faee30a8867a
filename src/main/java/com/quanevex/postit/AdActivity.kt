package com.quanevex.postit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.di.setup.BillingEventListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.quanevex.billing.Billing
import com.quanevex.billing.BillingListener
import com.quanevex.postit.boards.AdActivityValueSupplier

/**
 * Base of both screens: a banner at the bottom of the content, and the store client through
 * which the ads are removed (the item "full").
 */
abstract class AdActivity : AppCompatActivity() {
    /** The first available provider of R.string.in_app_billing_providers, or null when none is. */
    var mBilling: Billing? = null
    private var mAdView: AdView? = null
    private var mAdRequested = false
    private val mAdUnitId by lazy(AdActivityValueSupplier(this, 1))

    abstract fun getBannerSize(): AdSize

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBilling = createBilling()
    }

    /**
     * Providers are fully qualified class names, comma separated, each with a static
     * createBilling(Context, BillingListener); the first one whose store is available is kept.
     */
    private fun createBilling(): Billing? {
        for (providerClass in getString(R.string.in_app_billing_providers).split(",")) {
            try {
                val method = Class.forName(providerClass)
                    .getMethod("createBilling", Context::class.java, BillingListener::class.java)
                val billing = method.invoke(null, this, BillingEventListener(this)) as Billing?
                if (billing != null && billing.isAvailable()) return billing
                billing?.destroy()
            } catch (e: Exception) {
                Log.w("AdActivity", "Failed to create billing provider: $providerClass $e")
            }
        }
        return null
    }

    /** The banner goes over the bottom of the content the screen has set in onCreate. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val adView = AdView(this)
        adView.setAdSize(getBannerSize())
        adView.setAdUnitId(mAdUnitId as String)
        addContentView(adView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        mAdView = adView
        updateAdsState()
    }

    /** Shows the banner while the ads are not bought, and hides it for good once they are. */
    fun updateAdsState() {
        if (canPurchase()) showAd() else hideAd()
    }

    /** True while the item "full" (no ads) is not owned. */
    fun canPurchase(): Boolean {
        return mBilling?.isPurchased("full") != true
    }

    /** Shows the banner unless the ads were bought; its ad is requested the first time. */
    fun showAd() {
        val adView = mAdView ?: return
        if (!canPurchase()) return
        adView.visibility = View.VISIBLE
        if (!mAdRequested) {
            mAdRequested = true
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    fun hideAd() {
        mAdView?.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mBilling?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        mAdView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mAdView?.resume()
    }

    override fun onDestroy() {
        mAdView?.destroy()
        mBilling?.destroy()
        super.onDestroy()
    }
}
