/*
 * Hosts the site at HOME_URL in a full-screen WebView and ties the screen's other views to its
 * loading: every finished load hides the splash and stops the pull-to-refresh spinner, the
 * progress bar follows load progress, and a main-page error shows the offline layout, whose retry
 * button hides it and reloads. An AdMobManager is built over the WebView and the banner container.
 * It is initialized, then exposed to the page's JavaScript as GuruAds, and only then is the first
 * page loaded, so the page can reach it as soon as it runs. onDestroy hands teardown to the same
 * manager before the activity itself is destroyed.
 */
package com.jalmera.gurumusic

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : Activity() {
    companion object {
        // Placeholder host under the reserved .example domain, as the ad unit ids are placeholders.
        const val HOME_URL = "https://gurumusic.example/"
    }

    private lateinit var adMobManager: AdMobManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val webView = findViewById<WebView>(R.id.webView)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val splashLayout = findViewById<View>(R.id.splashLayout)
        val offlineLayout = findViewById<View>(R.id.offlineLayout)

        // The page cannot call the GuruAds interface unless JavaScript is on, and DOM storage
        // gives it localStorage and sessionStorage.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                splashLayout.visibility = View.GONE
                swipeRefresh.isRefreshing = false
            }

            // Called only for errors of the main page; WebView's newer callback hands those on here.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                offlineLayout.visibility = View.VISIBLE
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // Progress runs from 0 to 100. For example, 40 shows the bar at 40 and 100 hides
                // it, so the bar stays up only while a load is under way.
                progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        swipeRefresh.setOnRefreshListener { webView.reload() }
        findViewById<View>(R.id.retryButton).setOnClickListener {
            offlineLayout.visibility = View.GONE
            webView.reload()
        }

        adMobManager = AdMobManager(this, webView, findViewById(R.id.adBannerContainer))
        adMobManager.initialize()
        webView.addJavascriptInterface(adMobManager, "GuruAds")
        webView.loadUrl(HOME_URL)
    }

    override fun onDestroy() {
        adMobManager.onDestroy()
        super.onDestroy()
    }
}
