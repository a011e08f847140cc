// Stand-in for the Google Mobile Ads SDK's rewarded interstitial ad, which no registry here serves; no ad service.
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.answerLoad

/**
 * The reward callback here takes no argument, while the SDK hands its listener a RewardItem.
 */
class RewardedInterstitialAd private constructor() : FullScreenAd("Rewarded interstitial") {
    /** [onUserEarnedReward] runs when the ad is watched to the end, before it closes. */
    fun show(activity: Activity, onUserEarnedReward: () -> Unit) = present(activity, onUserEarnedReward)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedInterstitialAdLoadCallback) =
            answerLoad(context, callback) { RewardedInterstitialAd() }
    }
}

abstract class RewardedInterstitialAdLoadCallback : AdLoadCallback<RewardedInterstitialAd>()
