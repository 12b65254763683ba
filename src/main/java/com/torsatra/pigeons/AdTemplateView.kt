/*
 * Builds a native ad row entirely in code, with no layout file. The FrameLayout's only child is a
 * UnifiedNativeAdView, and that view holds a vertical column of headline, body and button. The
 * constructor tells the ad view which child shows each asset. setNativeAd then fills the texts and
 * hands the ad over.
 */
package com.torsatra.pigeons

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

/**
 * Shows a loaded native ad in a list row: headline, body and call-to-action inside the ad view
 * that registers the ad's clicks and impressions.
 */
class AdTemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Property initializers run before init in declaration order, so all four views exist when
     * init wires them together.
     */
    private val adView = UnifiedNativeAdView(context)
    private val headline = TextView(context)
    private val body = TextView(context)
    private val callToAction = Button(context)

    init {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.addView(headline)
        column.addView(body)
        column.addView(callToAction)
        adView.addView(column)
        adView.headlineView = headline
        adView.bodyView = body
        adView.callToActionView = callToAction
        addView(adView)
    }

    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        headline.text = nativeAd.headline
        body.text = nativeAd.body
        callToAction.text = nativeAd.callToAction
        // The texts are filled before the ad is bound, so the bound row already shows this ad's
        // assets.
        adView.setNativeAd(nativeAd)
    }
}
