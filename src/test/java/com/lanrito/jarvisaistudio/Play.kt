/*
 * Plays the page and the web engine around MainActivity, as Robolectric's WebView runs neither.
 */
package com.lanrito.jarvisaistudio

import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.robolectric.Shadows.shadowOf

internal val uiLooper get() = shadowOf(Looper.getMainLooper())

/** Runs the work queued on the executor, then on the UI thread. */
internal fun MainActivity.settle() {
    executor.submit {}.get()
    uiLooper.idle()
}

/** The page's resolve call; then the offscreen page finishes and the script gets [answer], if any. */
internal fun MainActivity.play(requestId: String, text: String, answer: String?): WebView? {
    resolveMarketplaceProductLinkHttp(requestId, text)
    settle()
    val wv = MainActivity.offscreenScrapes[requestId] ?: return null
    shadowOf(wv).webViewClient.onPageFinished(wv, shadowOf(wv).lastLoadedUrl)
    uiLooper.idleFor(Duration.ofMillis(900))
    answer?.let { shadowOf(wv).lastEvaluatedJavascriptCallback.onReceiveValue(it) }
    return wv
}

/** The script MainActivity last ran on its page. */
internal val MainActivity.delivered: String? get() = shadowOf(webView).lastEvaluatedJavascript
