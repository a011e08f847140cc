// Stand-in for the Google Mobile Ads SDK's interstitial ad, which no registry here serves; no ad service.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.answerLoad

class InterstitialAd private constructor() : FullScreenAd("Interstitial") {
    fun show(activity: Activity) = present(activity) {}

    companion object {
        /**
         * Any adUnitId loads while online, whereas the SDK can also report no fill.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            answerLoad(context, callback) { InterstitialAd() }
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
