/*
 * The main screen: a WebView page whose JavaScript bridge resolves a pasted product link.
 */
package com.lanrito.jarvisaistudio

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Hosts the page and does the link resolving: the page calls in through the bridge, the link is
 * fetched and parsed on the executor, and an offscreen WebView then loads the final URL on the UI
 * thread.
 */
class MainActivity : Activity() {
    /**
     * Carries the headers sent with every request. The cookie is null when no link was found or
     * the cookie store holds none for it.
     */
    class WebViewNetContext(val userAgent: String, val cookie: String?)

    class BlobStreamSession(val file: File)

    /**
     * Uses a single thread, so resolve requests run one at a time in the order they arrive. Tests
     * wait for them by submitting an empty task.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    internal lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Exposes this activity's @JavascriptInterface methods to the page's script as "Android".
        webView.addJavascriptInterface(this, "Android")
        webView.loadUrl("file:///android_asset/index.html")
        setContentView(webView)
    }

    /**
     * The bridge calls this off the UI thread. All the work moves to the executor, and WebView
     * work moves on to the UI thread.
     */
    @JavascriptInterface
    fun resolveMarketplaceProductLinkHttp(requestId: String, rawText: String) = executor.execute {
        val link = Regex("https?://\\S+").find(rawText)?.value
        // The download fills this in before any connection is made, so the offscreen load below
        // has a URL even if the fetch throws.
        val currentUrl = Ref.ObjectRef<String>()
        val parsed = JSONObject()
        val preCtx = WebViewNetContext(
            WebSettings.getDefaultUserAgent(this),
            link?.let { CookieManager.getInstance().getCookie(it) },
        )
        val onDone = ProductLinkResolvedHandler(this, requestId, currentUrl, parsed, rawText, preCtx)
        // With no link, the request finishes at once with null. No network call is made and no
        // offscreen page is opened.
        if (link == null) return@execute onDone(null)
        try {
            // A non-2xx answer gives null bytes, which become empty HTML. Then nothing is parsed,
            // but currentUrl still holds the last URL reached.
            val html = downloadImageBytesFollowRedirects(link, null, preCtx, currentUrl).first?.decodeToString().orEmpty()
            // Matches only tags where property comes before content, in double quotes. A later tag
            // with the same key overwrites an earlier one.
            for (m in Regex("<meta[^>]+property=\"og:(title|description|image)\"[^>]+content=\"([^\"]*)").findAll(html)) {
                parsed.put(if (m.groupValues[1] == "image") "imageUrl" else m.groupValues[1], m.groupValues[2])
            }
            // Falls back to the <title> text only when no og:title was found.
            if (!parsed.has("title")) Regex("<title>([^<]*)").find(html)?.let { parsed.put("title", it.groupValues[1].trim()) }
        } catch (_: Exception) { }
        runOnUiThread {
            val wv = WebView(this)
            wv.settings.javaScriptEnabled = true
            // Registered under requestId so the scrape can be found and removed. A repeated
            // requestId replaces the earlier view.
            offscreenScrapes[requestId] = wv
            // This flag is shared by the timeout and the client, so onDone runs at most once.
            val finished = Ref.BooleanRef()
            val handler = Handler(Looper.getMainLooper())
            val timeoutRun = Runnable { finishScrapeOnce(finished, wv, onDone, null) }
            handler.postDelayed(timeoutRun, 20_000)
            wv.webViewClient = OffscreenScrapeClient(onDone, wv, finished, handler, timeoutRun)
            wv.loadUrl(currentUrl.element)
        }
    }

    /**
     * The requestId is quoted as a JS string, and obj is inlined as a JSON literal.
     */
    fun deliverResolvedProductLink(requestId: String, obj: JSONObject) = runOnUiThread {
        webView.evaluateJavascript("onProductLinkResolved(${JSONObject.quote(requestId)}, $obj)", null)
    }

    /** Returns the bytes (null unless 2xx), the Content-Type and the final URL, which [reached] tracks. */
    fun downloadImageBytesFollowRedirects(
        url: String,
        referer: String?,
        ctx: WebViewNetContext,
        reached: Ref.ObjectRef<String> = Ref.ObjectRef(),
    ): Triple<ByteArray?, String?, String> {
        reached.element = if (url.startsWith("//")) "https:$url" else url
        // Makes at most 10 requests. If all of them redirect, it returns null bytes and null type
        // with the last URL.
        repeat(10) {
            val conn = URL(reached.element).openConnection() as HttpURLConnection
            // Redirects are followed by hand, so each hop is recorded in reached and the headers
            // are sent again.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", ctx.userAgent)
            ctx.cookie?.let { conn.setRequestProperty("Cookie", it) }
            referer?.let { conn.setRequestProperty("Referer", it) }
            val location = conn.getHeaderField("Location")
            // A 3xx without a Location header is treated as the final answer.
            if (conn.responseCode !in 300..399 || location == null) {
                val bytes = if (conn.responseCode in 200..299) conn.inputStream.use { it.readBytes() } else null
                return Triple(bytes, conn.contentType, reached.element)
            }
            reached.element = URL(URL(reached.element), location).toString()
        }
        return Triple(null, null, reached.element)
    }

    fun decodeImageToCompactDataUri(bytes: ByteArray, mime: String?): Pair<String, Int>? {
        val open = ByteArrayStreamProvider(bytes)
        // The first pass reads only the dimensions. On undecodable bytes they stay at -1, the
        // sample stays 1, and the full decode below returns null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample until the longest side fits 512 times it. For 1200x600, 1200>512
        // gives 2, 1200>1024 gives 4, and the decode is about 300x150.
        while (maxOf(bounds.outWidth, bounds.outHeight) > 512 * sample) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = open().use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        return Pair("data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP), jpeg.size)
    }

    companion object {
        /**
         * Kept in the companion, so it is shared by every activity instance and by the tests.
         */
        internal val offscreenScrapes = ConcurrentHashMap<String, WebView>()

        /**
         * Whichever of the timeout or the client gets here first wins. That caller removes the
         * view's map entries, destroys the view, then delivers. It runs on the main looper, which
         * destroy needs.
         */
        fun finishScrapeOnce(finished: Ref.BooleanRef, wv: WebView, onDone: (JSONObject?) -> Unit, result: JSONObject?) {
            if (finished.element) return
            finished.element = true
            offscreenScrapes.entries.removeAll(WebViewEntryMatcher(wv))
            wv.destroy()
            onDone(result)
        }
    }
}
