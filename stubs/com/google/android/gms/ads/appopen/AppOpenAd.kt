// Stand-in for the Google Mobile Ads SDK's app open ad, which no registry here serves; no ad service.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.answerLoad

class AppOpenAd private constructor() : FullScreenAd("App open") {
    fun show(activity: Activity) = present(activity) {}

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        /**
         * adUnitId is ignored here, whereas the SDK loads an ad for that unit.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) =
            answerLoad(context, callback) { AppOpenAd() }
    }
}
