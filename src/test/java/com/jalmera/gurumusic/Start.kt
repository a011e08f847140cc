/*
 * Starts MainActivity as the system would, idles the main looper so the ad stubs answer, then
 * prints one screen report. The report gives the loaded URL, whether the splash, progress, offline
 * and banner views are visible, the first line of the ad dialog on top if one is showing, and the
 * GuruAds debug status JSON.
 */
package com.jalmera.gurumusic

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The README's start command, not a test: starts the app as Android does and prints its screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val page = shadowOf(activity.findViewById<WebView>(R.id.webView))
        fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "visible" else "hidden"
        // The latest dialog counts only while it is still showing. A dismissed one, or none at
        // all, prints "none".
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val ad = dialog?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as TextView?
        println(
            """
            URL loaded: ${page.lastLoadedUrl}
            splash: ${shown(R.id.splashLayout)}
            progress: ${shown(R.id.progressBar)}
            offline layout: ${shown(R.id.offlineLayout)}
            banner: ${shown(R.id.adBannerContainer)}
            ad dialog on top: ${ad?.text?.lines()?.first() ?: "none"}
            GuruAds.getAdDebugStatus(): ${(page.getJavascriptInterface("GuruAds") as AdMobManager).getAdDebugStatus()}
            """.trimIndent()
        )
    }
}
