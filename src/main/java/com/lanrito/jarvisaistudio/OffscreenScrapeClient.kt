/*
 * Confines an offscreen scrape to http and https pages. After each page finishes, it waits 900 ms
 * and runs a script that reads the product title, price, description and image from the DOM. The
 * parsed JSON, or null, goes to MainActivity.finishScrapeOnce. The shared finished flag is checked
 * before the script runs, so a scrape that has already ended does no more work. The timeout
 * runnable on the same handler is cancelled as soon as a script result arrives.
 */
package com.lanrito.jarvisaistudio

import android.os.Handler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URLDecoder
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal fun OffscreenScrapeClient(
    onDone: (JSONObject?) -> Unit,
    wv: WebView,
    finished: Ref.BooleanRef,
    handler: Handler,
    timeoutRun: Runnable,
) = object : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // A request with no URL falls back to the WebView's default loading.
        val url = request?.url?.toString()?.trim() ?: return false
        // Non-web schemes are never loaded directly, because returning true consumes them.
        if (
            !url.startsWith("http://", true) &&
            !url.startsWith("https://", true)
        ) {
            // For intent links, the percent-encoded browser fallback URL is extracted and loaded
            // instead, but only if it is http-based. A decode failure yields an empty string, so
            // nothing loads.
            if (url.startsWith("intent://", true)) {
                val fallbackUrl =
                    Regex("S\\.browser_fallback_url=([^;]+)")
                        .find(url)
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.let { raw -> try { URLDecoder.decode(raw, "UTF-8") } catch (_: Exception) { "" } }
                        .orEmpty()
                if (fallbackUrl.startsWith("http", true)) {
                    view?.loadUrl(fallbackUrl)
                }
            }
            return true
        }
        return false
    }

    override fun onPageFinished(view: WebView?, loadedUrl: String?) {
        super.onPageFinished(view, loadedUrl)
        // This delay is scheduled after every page finish, including pages reached through
        // redirects, so several reads may be queued.
        handler.postDelayed(
            {
                if (finished.element) {
                    return@postDelayed
                }
                view?.evaluateJavascript(
                    """(function(){
    var tEl = document.querySelector('[data-testid="lblPDPDetailProductName"], h1');
    var pEl = document.querySelector('[data-testid="lblPDPDetailProductPrice"]');
    var dEl = document.querySelector('[data-testid="lblPDPDescriptionProduk"], meta[property="og:description"], meta[name="description"]');
    var iEl = document.querySelector('meta[property="og:image"], [data-testid="PDPMainImage"] img, [data-testid*="PDPImage"] img');
    var ogT = document.querySelector('meta[property="og:title"]');
    var title = (tEl ? tEl.textContent : '') || (ogT ? ogT.getAttribute('content') : '') || document.title || '';
    var desc = dEl ? (dEl.getAttribute ? (dEl.getAttribute('content') || dEl.textContent) : dEl.textContent) : '';
    var img = iEl ? (iEl.getAttribute('content') || iEl.currentSrc || iEl.src || '') : '';
    var price = pEl ? pEl.textContent : '';
    return JSON.stringify({
        finalUrl: window.location.href || '',
        title: String(title || '').trim(),
        description: String(desc || '').trim(),
        imageUrl: String(img || '').trim(),
        price: String(price || '').trim()
    });
})();""",
                ) { out ->
                    try {
                        // The timeout is cancelled first so it cannot also report after this
                        // result.
                        handler.removeCallbacks(timeoutRun)
                        // evaluateJavascript returns the result JSON-encoded; unwrap the string value.
                        val inner = if (out == null || out.isBlank() || out == "null") {
                            ""
                        } else {
                            // The result arrives as a quoted JSON string. Wrapping it as the value
                            // of v lets JSONObject unescape it back into the raw object text.
                            JSONObject("{\"v\":" + out + "}").optString("v", "")
                        }
                        // A blank script result becomes null, which is reported as a failed
                        // scrape.
                        val product = if (inner.isNotBlank()) JSONObject(inner) else null
                        MainActivity
                            .finishScrapeOnce(
                                finished,
                                wv,
                                onDone,
                                product,
                            )
                    } catch (_: Exception) {
                        // Malformed JSON from the page also ends the scrape, with a null result.
                        MainActivity.finishScrapeOnce(finished, wv, onDone, null)
                    }
                }
            },
            900,
        )
    }
}
