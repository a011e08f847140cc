// Stand-in for the Google Mobile Ads SDK's native ads, which no registry here serves. It is no ad
// service: a native ad is a placeholder with a headline, body, call to action and solid icon.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAd private constructor(
    val headline: String,
    val body: String?,
    val callToAction: String?,
    val icon: Image?
) {
    class Image(val drawable: Drawable)

    /**
     * Empty here, whereas the SDK frees the ad.
     */
    fun destroy() {}

    internal companion object {
        fun placeholder() =
            NativeAd("Native ad", "A placeholder native ad.", "Open", Image(ColorDrawable(0xFF1E88E5.toInt())))
    }
}

/** Holds a native ad's views; it keeps the asset views it is given and the ad set on it. */
class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    private var nativeAd: NativeAd? = null

    /**
     * Only stores the ad. The SDK also tracks clicks on the asset views.
     */
    fun setNativeAd(ad: NativeAd) {
        nativeAd = ad
    }
}
