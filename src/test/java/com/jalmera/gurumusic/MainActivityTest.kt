/*
 * Checks MainActivity's own wiring under Robolectric. Robolectric renders no page, so the test
 * calls the WebView's clients directly through the shadow WebView, then reads view visibility and
 * the shadow's record of loads and reloads. JUnit makes a new instance for each test, so the field
 * initializers build a fresh, fully set-up activity every time.
 */
package com.jalmera.gurumusic

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val page = shadowOf(webView)

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun startLoadsHomeRegistersGuruAdsAndHidesSplashOnceLoaded() {
        assertEquals(MainActivity.HOME_URL, page.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(page.getJavascriptInterface("GuruAds") is AdMobManager)
        assertTrue(visible(R.id.splashLayout))
        // 40 is below 100, so the bar shows. At 100, with the page finished, both the bar and the
        // splash are hidden.
        page.webChromeClient.onProgressChanged(webView, 40)
        assertTrue(visible(R.id.progressBar))
        page.webChromeClient.onProgressChanged(webView, 100)
        page.webViewClient.onPageFinished(webView, MainActivity.HOME_URL)
        assertFalse(visible(R.id.splashLayout))
        assertFalse(visible(R.id.progressBar))
    }

    @Test
    fun mainPageErrorShowsOfflineLayoutAndRetryReloads() {
        @Suppress("DEPRECATION")
        page.webViewClient.onReceivedError(webView, -2, "net::ERR_INTERNET_DISCONNECTED", MainActivity.HOME_URL)
        assertTrue(visible(R.id.offlineLayout))
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertFalse(visible(R.id.offlineLayout))
        // The shadow counts reload calls: exactly one comes from the retry button.
        assertEquals(1, page.reloadInvocations)
    }

    @Test
    fun pullToRefreshReloadsAndStopsSpinningWhenLoaded() {
        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val t = SystemClock.uptimeMillis()
        // A drag at x=100 from y=10 down to y=400, with all events sharing one timestamp, is long
        // enough that the layout starts refreshing.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f,
                MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
            swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        assertTrue(swipeRefresh.isRefreshing)
        // The pull shows the spinner; its listener runs at the end of the spinner's view animation,
        // which Robolectric does not hand to the view, so it is called here.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, page.reloadInvocations)
        page.webViewClient.onPageFinished(webView, MainActivity.HOME_URL)
        // onPageFinished clears the spinner that the pull started.
        assertFalse(swipeRefresh.isRefreshing)
    }
}
