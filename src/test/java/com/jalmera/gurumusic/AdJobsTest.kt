/*
 * Drives AdMobManager through a real MainActivity under Robolectric, with the ad stubs standing in
 * for the SDK. Each test starts the activity, idles the main looper so that the stubs' posted load
 * answers arrive, then calls the GuruAds methods as the page would. It then checks the dialogs
 * shown, the banner container, the script last evaluated in the WebView, and the log lines from
 * the analytics stub and the GuruMusicAdMob tag. Connectivity is switched through the shadowed
 * ConnectivityManager, which decides every stub load. A full-screen ad ends either by its one
 * button (watched) or by back (closed early). The app-open ad opens first, so most tests call
 * watch() once right after start() to clear it.
 */
package com.jalmera.gurumusic

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The page's ad jobs, called on the object that MainActivity registers as GuruAds. */
@RunWith(RobolectricTestRunner::class)
class AdJobsTest {
    /**
     * The script the page receives when an interstitial or rewarded interstitial closes. The &&
     * guard lets a page without the hook ignore it.
     */
    private val closed = "window.__onGuruAdClosed && window.__onGuruAdClosed();"
    private val looper = shadowOf(Looper.getMainLooper())
    private val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    /**
     * Taken once, while the default shadow still reports a connected network, so online(true) can
     * restore the same network later.
     */
    private val network = connectivity.activeNetworkInfo
    private lateinit var app: ActivityController<MainActivity>

    private fun start(): AdMobManager {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Idling runs the stubs' posted initialize and load answers. Without it nothing has loaded
        // yet and no dialog is up.
        looper.idle()
        return shadowOf(webView()).getJavascriptInterface("GuruAds") as AdMobManager
    }

    private fun webView() = app.get().findViewById<WebView>(R.id.webView)
    private fun page() = shadowOf(webView()).lastEvaluatedJavascript
    private fun rewarded(earned: Boolean) = "window.__onGuruRewarded && window.__onGuruRewarded($earned);"
    private fun banner() = app.get().findViewById<FrameLayout>(R.id.adBannerContainer)
    private fun online(on: Boolean) = shadowOf(connectivity).setActiveNetworkInfo(if (on) network else null)
    private fun logged(tag: String, prefix: String) = ShadowLog.getLogsForTag(tag).count { it.msg.startsWith(prefix) }
    private fun status(ads: AdMobManager) = JSONObject(ads.getAdDebugStatus())

    /** The format named by the ad on top, then its one button pressed: watched to the end. */
    private fun watch(): String {
        // The stub dialog's content is a single Button, which is a TextView. The first line of its
        // text names the format, for example "Interstitial ad".
        val button = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        button.performClick()
        looper.idle()
        return (button as TextView).text.lines()[0]
    }

    private fun back() {
        ShadowDialog.getLatestDialog().onBackPressed()
        looper.idle()
    }

    @Test
    fun startShowsAppOpenAdOnceAndTheBanner() {
        start()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals("App open ad", watch())
        assertEquals(View.VISIBLE, banner().visibility)
        assertEquals("Ad", (banner().getChildAt(0) as TextView).text)
    }

    @Test
    fun interstitialNotifiesThePageReloadsAndFallsBackToRewardedInterstitial() {
        val ads = start().also { watch() }
        assertTrue(ads.showInterstitialAd())
        assertEquals(1, logged("FirebaseAnalytics", "ad_interstitial_shown"))
        assertEquals("Interstitial ad", watch())
        assertEquals(closed, page())
        // interstitialReady is true again, so a new interstitial loaded after the close while the
        // device was still online.
        assertTrue(status(ads).getBoolean("interstitialReady"))
        // Offline, the interstitial that is still ready is shown and backed out of. Its reload
        // fails, so the next call shows the rewarded interstitial instead. Once that is watched,
        // neither format is ready and the call returns false.
        online(false)
        assertTrue(ads.showInterstitialAd())
        back()
        assertTrue(ads.showInterstitialAd())
        assertEquals("Rewarded interstitial ad", watch())
        assertFalse(ads.showInterstitialAd())
    }

    @Test
    fun rewardedInterstitialNotifiesThePageAndLoadsWhenMissing() {
        val ads = start().also { watch() }
        online(false)
        assertTrue(ads.showRewardedInterstitialAd())
        back()
        assertEquals(closed, page())
        online(true)
        // With none loaded, the first call returns false but starts a load. Idling delivers that
        // load, so the second call shows the ad.
        assertFalse(ads.showRewardedInterstitialAd())
        looper.idle()
        assertTrue(ads.showRewardedInterstitialAd())
    }

    @Test
    fun rewardedAdTellsThePageWhetherItWasWatchedToTheEnd() {
        val ads = start().also { watch() }
        assertTrue(ads.showRewardedAd())
        assertEquals("Rewarded ad", watch())
        // Watched to the end, the page gets true and exactly one ad_rewarded_earned event is
        // logged.
        assertEquals(rewarded(true), page())
        assertEquals(1, logged("FirebaseAnalytics", "ad_rewarded_earned"))
        online(false)
        assertTrue(ads.showRewardedAd())
        back()
        // Back closes the ad early, so the page gets false.
        assertEquals(rewarded(false), page())
        assertFalse(ads.showRewardedAd())
    }

    @Test
    fun nativeAdFillsTheBannerContainer() {
        assertTrue(start().showNativeAdInBannerContainer())
        val ad = banner().getChildAt(0) as NativeAdView
        assertEquals(R.id.native_ad_view, ad.id)
        for (view in listOf(ad.headlineView, ad.bodyView, ad.callToActionView)) {
            assertTrue((view as TextView).text.isNotEmpty())
        }
        assertNotNull((ad.iconView as ImageView).drawable)
    }

    @Test
    fun adFreeTearsAdsDownAnswersAtOnceAndOutlivesARestart() {
        val ads = start().also { watch() }
        ads.setAdFreeStatus(true)
        assertEquals(View.GONE, banner().visibility)
        assertEquals(0, banner().childCount)
        // While ad-free, each show returns true and, after idling, sends the page the same answer
        // a finished ad would. The rewarded ad reports that it was earned.
        for ((show, answer) in listOf(ads::showInterstitialAd to closed, ads::showRewardedAd to rewarded(true),
                ads::showRewardedInterstitialAd to closed)) {
            assertTrue(show())
            looper.idle()
            assertEquals(answer, page())
        }
        // Destroying the activity and starting a new one checks that the ad-free flag is kept
        // beyond one activity and manager.
        app.pause().stop().destroy()
        val again = start()
        assertTrue(again.isAdFree())
        // Still one dialog in all: the second start showed no app-open ad.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // No interstitial loads while ad-free. Clearing the flag and idling loads one and brings
        // the banner back.
        assertFalse(status(again).getBoolean("interstitialReady"))
        again.setAdFreeStatus(false)
        looper.idle()
        assertFalse(again.isAdFree())
        assertTrue(status(again).getBoolean("interstitialReady"))
        assertEquals(View.VISIBLE, banner().visibility)
    }

    @Test
    fun offlineStatusAndConfigAnswerJsonAndDestroyCancelsRetries() {
        online(false)
        val ads = start()
        val status = status(ads)
        // lastError holds the format, the stub's code 2 and its message. Every load fails offline,
        // and the rewarded failure is the last one recorded.
        assertEquals("Rewarded(2): Network error: ConnectivityManager reports no 'active network'.", status.getString("lastError"))
        for (key in listOf("isAdFree", "interstitialReady", "rewardedReady", "bannerVisible")) assertFalse(status.getBoolean(key))
        val config = JSONObject(ads.getConfigJson())
        assertEquals(AdMobManager.APP_ID, config.getString("appId"))
        assertEquals(AdMobManager.NATIVE_ADVANCED_UNIT_ID, config.getString("nativeAdvanced"))
        app.pause().stop().destroy()
        // After destroy and a second of idling no task is left queued, so the pending retries were
        // cancelled.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun offlineBannerAndInterstitialRetryAfter5_15_30_30_30SecondsThenStop() {
        online(false)
        val ads = start()
        val failed = banner().getChildAt(0) as AdView
        // Each failed attempt logs one Banner(2) line. Start logs the first, and the retries
        // follow after waits of 5, 15, 30, 30 and 30 seconds. One millisecond early the count is
        // still i+1, and at the full wait it becomes i+2. For example, with i=1 there are 2 lines
        // at 14.999 s after the second failure and 3 lines at 15 s.
        for ((i, seconds) in listOf(5L, 15, 30, 30, 30).withIndex()) {
            looper.idleFor(Duration.ofSeconds(seconds).minusMillis(1))
            assertEquals(i + 1, logged("GuruMusicAdMob", "Banner(2)"))
            looper.idleFor(Duration.ofMillis(1))
            assertEquals(i + 2, logged("GuruMusicAdMob", "Banner(2)"))
            assertEquals(i + 2, logged("GuruMusicAdMob", "Interstitial(2)"))
        }
        // Ten more minutes bring no seventh attempt, so retries stop after five. Each retried
        // banner is a new AdView, and the replaced one was destroyed.
        looper.idleFor(Duration.ofMinutes(10))
        assertNull("a replaced banner is destroyed", failed.adListener)
        assertEquals(6, logged("GuruMusicAdMob", "Banner(2)"))
        assertEquals(6, logged("GuruMusicAdMob", "Interstitial(2)"))
        assertFalse(ads.showNativeAdInBannerContainer())
    }

    @Test
    fun aLoadedInterstitialStartsItsRetriesAgainAt5Seconds() {
        online(false)
        val ads = start()
        online(true)
        looper.idleFor(Duration.ofSeconds(5))
        online(false)
        ads.showInterstitialAd()
        back()
        looper.idleFor(Duration.ofSeconds(5))
        // The count traces as follows. The start fails offline (1). The retry at 5 s succeeds
        // online and logs no error. Offline again, the reload after back fails (2). The next retry
        // comes 5 s later, not 15, and fails (3).
        assertEquals(3, logged("GuruMusicAdMob", "Interstitial(2)"))
    }
}
