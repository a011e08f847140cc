/*
 * Runs Google Mobile Ads for an activity that hosts a WebView, and exposes ad controls to the
 * page's JavaScript through @JavascriptInterface methods. initialize() reads a saved ad-free flag,
 * then starts the SDK and preloads one ad of each format into nullable fields. The show methods
 * take the ad from its field, clear the field when the ad is dismissed or fails to show, and load
 * a replacement. Results go back to the page through window.__onGuruAdClosed and
 * window.__onGuruRewarded. Every loader and show method checks isAdFreeUser first, and
 * setAdFreeStatus() tears down or restarts loading when the flag changes.
 */
package com.jalmera.gurumusic

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics

class AdMobManager(
    private val activity: Activity,
    private val webView: WebView,
    private val bannerContainer: FrameLayout
) {
    companion object {
        private const val TAG = "GuruMusicAdMob"
        const val APP_ID = "ca-app-pub-0000000000000000~0000000000"

        // Ad unit IDs
        const val BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000001"
        const val INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000002"
        const val REWARDED_INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000003"
        const val REWARDED_UNIT_ID = "ca-app-pub-0000000000000000/0000000004"
        const val NATIVE_ADVANCED_UNIT_ID = "ca-app-pub-0000000000000000/0000000005"
        const val APP_OPEN_UNIT_ID = "ca-app-pub-0000000000000000/0000000006"

        /**
         * SharedPreferences file and key that hold the ad-free flag, so the flag survives restarts
         * and initialize() can read it before any ad loads.
         */
        private const val PREFS_NAME = "guru_music_ads_prefs"
        private const val KEY_IS_AD_FREE = "is_ad_free_user"
    }

    /**
     * Each slot holds at most one loaded ad; null means nothing is ready, and the matching show
     * method then starts a load instead of showing.
     */
    private var appOpenAd: AppOpenAd? = null
    private var interstitialAd: InterstitialAd? = null
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    private var bannerView: AdView? = null
    private var preloadedNativeAd: NativeAd? = null

    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var isAdFreeUser = false
    /**
     * Set just before the app-open ad is shown and never cleared here, so at most one app-open ad
     * appears per instance of this class.
     */
    private var appOpenShownThisSession = false
    /**
     * Retry callbacks are posted here so onDestroy() can cancel every pending retry at once.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Consecutive failure counts that pick the retry delay; a successful load resets them to 0.
     */
    private var interstitialRetryCount = 0
    private var bannerRetryCount = 0
    /**
     * Only the most recent load failure is kept, for getAdDebugStatus().
     */
    private var lastAdError = ""

    /**
     * Must be called once before the show methods; it also sets firebaseAnalytics, without which
     * logAdEvent() does nothing.
     */
    fun initialize() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        isAdFreeUser = activity
            .getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
            .getBoolean(KEY_IS_AD_FREE, false)

        // An ad-free user never starts the SDK here, so no ad format is loaded in this session
        // unless setAdFreeStatus(false) is called later.
        if (isAdFreeUser) {
            // Hide banner container; skip all ad loading
            activity.runOnUiThread { bannerContainer.visibility = View.GONE }
            return
        }

        MobileAds.initialize(activity) {
            // The flag is checked again because setAdFreeStatus() may change it from the page
            // while the SDK is still initializing.
            if (!isAdFreeUser) {
                loadAndShowAppOpenAd()
                loadBannerAd()
                loadInterstitialAd()
                loadRewardedInterstitialAd()
                loadRewardedAd()
                loadNativeAd()
            }
        }
    }

    @JavascriptInterface
    fun setAdFreeStatus(adFree: Boolean) {
        isAdFreeUser = adFree
        val prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
        // apply() writes the flag asynchronously; isAdFreeUser is already updated in memory, so
        // the change takes effect at once.
        prefs.edit().putBoolean(KEY_IS_AD_FREE, adFree).apply()

        activity.runOnUiThread {
            if (adFree) {
                // Destroy and remove existing ads when user gets ad-free
                bannerView?.destroy()
                bannerView = null
                bannerContainer.removeAllViews()
                bannerContainer.visibility = View.GONE
                appOpenAd = null
                interstitialAd = null
                rewardedInterstitialAd = null
                rewardedAd = null
                preloadedNativeAd?.destroy()
                preloadedNativeAd = null
            } else {
                // Ads re-enabled — start loading ads
                MobileAds.initialize(activity) {
                    loadBannerAd()
                    loadInterstitialAd()
                    loadRewardedInterstitialAd()
                    loadRewardedAd()
                    loadNativeAd()
                }
            }
        }
    }

    @JavascriptInterface
    fun isAdFree(): Boolean = isAdFreeUser

    /**
     * Calls [block] after a delay, but only if adFree hasn't become true and
     * the activity is still alive. Uses escalating delays: 5s, 15s, 30s+.
     */
    private fun scheduleRetry(attempt: Int, block: () -> Unit) {
        if (isAdFreeUser || activity.isFinishing || activity.isDestroyed) return
        val delay = when {
            attempt <= 1 -> 5_000L
            attempt == 2 -> 15_000L
            else -> 30_000L
        }
        mainHandler.postDelayed({
            if (!isAdFreeUser && !activity.isFinishing && !activity.isDestroyed) block()
        }, delay)
    }

    // --- App Open Ad ---

    private fun loadAndShowAppOpenAd() {
        // Skipped when an app-open ad has already been shown, so later calls cannot show a second
        // one.
        if (isAdFreeUser || appOpenShownThisSession) return
        AppOpenAd.load(
            activity,
            APP_OPEN_UNIT_ID,
            AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    // Re-check state before showing
                    if (!isAdFreeUser && !appOpenShownThisSession
                        && !activity.isFinishing && !activity.isDestroyed
                    ) {
                        // The flag is set before show() so that an overlapping load result cannot
                        // also pass the check above.
                        appOpenShownThisSession = true
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() { appOpenAd = null }
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) { appOpenAd = null }
                        }
                        ad.show(activity)
                    }
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    appOpenAd = null
                    lastAdError = "AppOpen(${loadAdError.code}): ${loadAdError.message}"
                    Log.w(TAG, lastAdError)
                }
            }
        )
    }

    // --- Banner Ad ---

    private fun loadBannerAd() {
        // Each attempt builds a new AdView; success resets bannerRetryCount and failure hides the
        // container and schedules a retry.
        if (isAdFreeUser) return
        activity.runOnUiThread {
            // Destroys and clears any earlier AdView or native ad view, so the container holds only
            // this new banner and bannerView refers to it.
            bannerView?.destroy()
            bannerContainer.removeAllViews()
            val adView = AdView(activity).apply {
                adUnitId = BANNER_UNIT_ID
                setAdSize(AdSize.BANNER)
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        bannerRetryCount = 0
                        // The flag is rechecked because the user may have become ad-free while the
                        // request was in flight.
                        if (!isAdFreeUser) bannerContainer.visibility = View.VISIBLE
                    }
                    override fun onAdFailedToLoad(err: LoadAdError) {
                        bannerContainer.visibility = View.GONE
                        lastAdError = "Banner(${err.code}): ${err.message}"
                        Log.w(TAG, lastAdError)
                        // Failures 1 to 5 schedule retries after 5, 15, 30, 30 and 30 seconds; a
                        // sixth failure in a row stops retrying until something else calls
                        // loadBannerAd().
                        bannerRetryCount++
                        if (bannerRetryCount <= 5) {
                            scheduleRetry(bannerRetryCount) { loadBannerAd() }
                        }
                    }
                }
            }
            bannerContainer.addView(adView)
            bannerView = adView
            // The view is attached and stored before loading so the listener callbacks act on the
            // view now in the container.
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    // --- Interstitial Ad ---

    private fun loadInterstitialAd() {
        // Also called after each interstitial is dismissed or fails to show, so a new one is
        // loaded for the next request.
        if (isAdFreeUser) return
        InterstitialAd.load(
            activity,
            INTERSTITIAL_UNIT_ID,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialRetryCount = 0
                    interstitialAd = ad
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    interstitialAd = null
                    lastAdError = "Interstitial(${loadAdError.code}): ${loadAdError.message}"
                    Log.w(TAG, lastAdError)
                    // Uses the same limit of five and the same delays as the banner retries.
                    interstitialRetryCount++
                    if (interstitialRetryCount <= 5) {
                        scheduleRetry(interstitialRetryCount) { loadInterstitialAd() }
                    }
                }
            }
        )
    }

    // --- Rewarded Interstitial Ad ---

    private fun loadRewardedInterstitialAd() {
        // Rewarded interstitial and rewarded loads have no retry; a failure leaves the slot null
        // until the next show call starts a load.
        if (isAdFreeUser) return
        RewardedInterstitialAd.load(
            activity,
            REWARDED_INTERSTITIAL_UNIT_ID,
            AdRequest.Builder().build(),
            object : RewardedInterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedInterstitialAd) { rewardedInterstitialAd = ad }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    rewardedInterstitialAd = null
                    lastAdError = "RewardedInterstitial(${loadAdError.code}): ${loadAdError.message}"
                    Log.w(TAG, lastAdError)
                }
            }
        )
    }

    // --- Rewarded Ad ---

    private fun loadRewardedAd() {
        if (isAdFreeUser) return
        RewardedAd.load(
            activity,
            REWARDED_UNIT_ID,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) { rewardedAd = ad }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    rewardedAd = null
                    lastAdError = "Rewarded(${loadAdError.code}): ${loadAdError.message}"
                    Log.w(TAG, lastAdError)
                }
            }
        )
    }

    // --- Native Advanced Ad ---

    private fun loadNativeAd() {
        if (isAdFreeUser) return
        // A newly delivered native ad replaces and destroys the previous one, so only the latest
        // is held.
        val adLoader = AdLoader.Builder(activity, NATIVE_ADVANCED_UNIT_ID).forNativeAd { nativeAd ->
            preloadedNativeAd?.destroy()
            preloadedNativeAd = nativeAd
        }.build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    // --- Show Ads ---

    /**
     * Returns true if an ad is being shown or the user is ad-free; for ad-free users
     * fires __onGuruAdClosed immediately. Falls back to the rewarded interstitial if
     * no interstitial is loaded.
     */
    @JavascriptInterface
    fun showInterstitialAd(): Boolean {
        if (isAdFreeUser) {
            notifyWebAdClosed()
            return true
        }
        val ad = interstitialAd
        if (ad == null) {
            // A replacement interstitial is requested even when the fallback path is taken, so the
            // next call may find one ready.
            loadInterstitialAd()
            if (rewardedInterstitialAd != null) return showRewardedInterstitialAd()
            return false
        }
        activity.runOnUiThread {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Every end of the ad clears the slot, starts a reload and notifies the page,
                    // so the page's flow resumes whether the ad closed or failed.
                    interstitialAd = null; loadInterstitialAd(); notifyWebAdClosed()
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null; loadInterstitialAd(); notifyWebAdClosed()
                }
            }
            logAdEvent("ad_interstitial_shown", INTERSTITIAL_UNIT_ID)
            ad.show(activity)
        }
        return true
    }

    /**
     * Returns true if an ad is being shown or the user is ad-free; for ad-free users
     * fires __onGuruAdClosed immediately.
     */
    @JavascriptInterface
    fun showRewardedInterstitialAd(): Boolean {
        if (isAdFreeUser) {
            notifyWebAdClosed()
            return true
        }
        val ad = rewardedInterstitialAd
        if (ad == null) { loadRewardedInterstitialAd(); return false }
        activity.runOnUiThread {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    rewardedInterstitialAd = null; loadRewardedInterstitialAd(); notifyWebAdClosed()
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    rewardedInterstitialAd = null; loadRewardedInterstitialAd(); notifyWebAdClosed()
                }
            }
            ad.show(activity) { }
        }
        return true
    }

    /**
     * Returns true if an ad is being shown or the user is ad-free; for ad-free users
     * fires __onGuruRewarded(true) immediately.
     */
    @JavascriptInterface
    fun showRewardedAd(): Boolean {
        if (isAdFreeUser) {
            notifyWebRewarded(true)
            return true
        }
        val ad = rewardedAd
        if (ad == null) { loadRewardedAd(); return false }
        // Captured by both callbacks below: the reward listener sets it, and the dismiss callback
        // reports its value when the ad closes.
        var rewardEarned = false
        activity.runOnUiThread {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    rewardedAd = null; loadRewardedAd(); notifyWebRewarded(rewardEarned)
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // A failure to show always reports false, because no reward can have been
                    // earned.
                    rewardedAd = null; loadRewardedAd(); notifyWebRewarded(false)
                }
            }
            ad.show(activity) {
                rewardEarned = true
                logAdEvent("ad_rewarded_earned", REWARDED_UNIT_ID)
            }
        }
        return true
    }

    /** Returns JSON string with current ad state for debugging. */
    @JavascriptInterface
    fun getAdDebugStatus(): String {
        // Double quotes become single quotes so the error text cannot end the JSON string; for
        // example, Banner(3): "no fill" becomes Banner(3): 'no fill'.
        val errEscaped = lastAdError.replace("\"", "'")
        return """{"isAdFree":$isAdFreeUser,""" +
            """"interstitialReady":${interstitialAd != null},""" +
            """"rewardedReady":${rewardedAd != null},""" +
            """"bannerVisible":${bannerContainer.visibility == View.VISIBLE},""" +
            """"lastError":"$errEscaped"}"""
    }

    /** Returns JSON string with all ad unit IDs and App ID. */
    @JavascriptInterface
    fun getConfigJson(): String = """{
  "appId": "$APP_ID",
  "banner": "$BANNER_UNIT_ID",
  "interstitial": "$INTERSTITIAL_UNIT_ID",
  "rewardedInterstitial": "$REWARDED_INTERSTITIAL_UNIT_ID",
  "rewarded": "$REWARDED_UNIT_ID",
  "nativeAdvanced": "$NATIVE_ADVANCED_UNIT_ID",
  "appOpen": "$APP_OPEN_UNIT_ID"
}"""

    /**
     * evaluateJavascript runs on the WebView's thread through post(); the && guard means nothing
     * happens when the page has not defined the handler.
     */
    private fun notifyWebAdClosed() {
        webView.post {
            webView.evaluateJavascript(
                "window.__onGuruAdClosed && window.__onGuruAdClosed();", null
            )
        }
    }

    /**
     * The Boolean is written straight into the script, so the page receives the literal true or
     * false.
     */
    private fun notifyWebRewarded(earned: Boolean) {
        webView.post {
            webView.evaluateJavascript(
                "window.__onGuruRewarded && window.__onGuruRewarded($earned);", null
            )
        }
    }

    private fun logAdEvent(eventName: String, adUnitId: String) {
        // Returns early when initialize() has not set the analytics instance.
        firebaseAnalytics ?: return
        val params = Bundle().apply {
            putString("ad_unit_id", adUnitId)
            putString("ad_platform", "admob_android")
        }
        firebaseAnalytics?.logEvent(eventName, params)
    }

    @JavascriptInterface
    fun showNativeAdInBannerContainer(): Boolean {
        val nativeAd = preloadedNativeAd ?: return false
        activity.runOnUiThread {
            val adView = LayoutInflater.from(activity)
                .inflate(R.layout.native_ad_banner, bannerContainer, false) as NativeAdView

            val headlineView = adView.findViewById<TextView>(R.id.ad_headline)
            val bodyView = adView.findViewById<TextView>(R.id.ad_body)
            val ctaView = adView.findViewById<Button>(R.id.ad_call_to_action)
            val iconView = adView.findViewById<ImageView>(R.id.ad_app_icon)

            headlineView.text = nativeAd.headline
            adView.headlineView = headlineView
            // Each optional asset is shown and registered with the NativeAdView only when present;
            // a missing asset hides its view and leaves it unregistered.
            nativeAd.body?.let { bodyView.text = it; bodyView.visibility = View.VISIBLE; adView.bodyView = bodyView }
                ?: run { bodyView.visibility = View.GONE }
            nativeAd.callToAction?.let { ctaView.text = it; ctaView.visibility = View.VISIBLE; adView.callToActionView = ctaView }
                ?: run { ctaView.visibility = View.GONE }
            nativeAd.icon?.let { iconView.setImageDrawable(it.drawable); iconView.visibility = View.VISIBLE; adView.iconView = iconView }
                ?: run { iconView.visibility = View.GONE }

            // Called after all asset views are assigned so the ad is bound to the finished layout.
            adView.setNativeAd(nativeAd)
            bannerContainer.removeAllViews()
            bannerContainer.addView(adView)
            bannerContainer.visibility = View.VISIBLE
        }
        return true
    }

    /**
     * Pending retries are removed first so none can run and start a load after the activity is
     * gone.
     */
    fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        bannerView?.destroy()
        preloadedNativeAd?.destroy()
    }
}
