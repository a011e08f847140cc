// Stand-in for the Google Mobile Ads SDK, which no registry here serves. It is no ad service: it
// answers the app's calls with plain placeholder ads, so that the app's code runs.
package com.google.android.gms.ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd

object MobileAds {
    /** Calls [listener] on the main thread after it returns. */
    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) {
        // Here the listener takes no InitializationStatus, whereas the SDK passes one to its
        // listener.
        Handler(Looper.getMainLooper()).post(listener)
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor(internal val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(50)
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(err: LoadAdError) {}
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

/** Answers a load later on the main thread: [loaded] while the device has an active network, else [failed]. */
internal fun answerLater(context: Context, loaded: () -> Unit, failed: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        val network = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        if (network?.isConnected == true) loaded()
        else failed(LoadAdError(2, "Network error: ConnectivityManager reports no \"active network\"."))
    }
}

internal fun <T> answerLoad(context: Context, callback: AdLoadCallback<T>, newAd: () -> T) =
    answerLater(context, { callback.onAdLoaded(newAd()) }, callback::onAdFailedToLoad)

/** A full-screen format, shown once as a plain full-screen Dialog that names it. */
abstract class FullScreenAd internal constructor(private val format: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    /** Its one button is watching to the end: [watched] runs, then the ad closes. Back closes it early. */
    protected fun present(activity: Activity, watched: () -> Unit) {
        if (shown) {
            fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad was shown already."))
            return
        }
        shown = true
        val dialog = Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        dialog.setContentView(Button(activity).apply {
            text = "$format ad\nWatch to the end"
            setOnClickListener { watched(); dialog.dismiss() }
        })
        dialog.setOnDismissListener { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
        dialog.show()
    }
}

/** A banner: once loaded, a solid bar with the word "Ad". */
class AdView(context: Context) : TextView(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun setAdSize(size: AdSize) {
        minHeight = (size.height * resources.displayMetrics.density).toInt()
    }

    /**
     * Loads even when adUnitId or the size is unset. The SDK throws IllegalStateException in that
     * case.
     */
    fun loadAd(request: AdRequest) = answerLater(context, {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(0xFFFFC107.toInt())
        adListener?.onAdLoaded()
    }, { adListener?.onAdFailedToLoad(it) })

    /**
     * Only drops the listener. The SDK's destroy releases the banner, which cannot be used
     * afterwards.
     */
    fun destroy() {
        adListener = null
    }
}

/** Loads native ads; a failed load answers nothing, as the app gives no listener for it. */
class AdLoader private constructor(private val context: Context, private val onNativeAd: (NativeAd) -> Unit) {
    fun loadAd(request: AdRequest) = answerLater(context, { onNativeAd(NativeAd.placeholder()) }, {})

    class Builder(private val context: Context, adUnitId: String) {
        private var onNativeAd: (NativeAd) -> Unit = {}

        fun forNativeAd(listener: (NativeAd) -> Unit) = apply { onNativeAd = listener }

        fun build() = AdLoader(context, onNativeAd)
    }
}
