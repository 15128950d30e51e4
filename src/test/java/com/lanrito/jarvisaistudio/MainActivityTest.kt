/*
 * Runs MainActivity under Robolectric against a local HttpServer. The server serves a page with
 * og:title and og:image tags, an /img path that 302-redirects to /png, and a 1200x600 PNG. Each
 * test resolves a link through play, which answers the offscreen scrape with a JSON string or
 * nothing. Then settle drains the executor and the UI looper, and the test reads the last script
 * run on the page through delivered. The tests check which fields reach the page, that the image
 * is shrunk, that the timeout and a late answer deliver only once, and which links the scrape view
 * may load.
 */
package com.lanrito.jarvisaistudio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONObject
import org.junit.After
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
    /**
     * Port 0 lets the system pick a free port, which base then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    init {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The attributes are in property-then-content order, as the extraction regex needs.
        val page = "<meta property=\"og:title\" content=\"Og Lamp\"><meta property=\"og:image\" content=\"$base/img\">"
        for ((path, body) in mapOf("/p" to page.toByteArray(), "/png" to png)) {
            server.createContext(path) { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write(body) } }
        }
        // The relative Location is resolved against the /img URL. A length of -1 sends no body.
        server.createContext("/img") { it.responseHeaders.add("Location", "/png"); it.sendResponseHeaders(302, -1); it.close() }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Quoted, because evaluateJavascript hands a string result back JSON-encoded.
     */
    private fun answer(title: String, imageUrl: String) =
        JSONObject.quote(JSONObject().put("title", title).put("price", "Rp 10").put("imageUrl", imageUrl).toString())

    /**
     * Cuts the object literal out of the onProductLinkResolved(...) call, from the first '{' to
     * the last '}'.
     */
    private fun product() = activity.delivered!!.let { JSONObject(it.substring(it.indexOf('{'), it.lastIndexOf('}') + 1)) }

    @Test
    fun resolvesALinkIntoScrapedFieldsWithACompactImage() {
        val wv = activity.play("1", "  look: $base/p  ", answer("Lamp", "$base/img"))!!
        activity.settle()
        val product = product()
        assertEquals("Lamp", product.getString("title"))
        assertEquals("Rp 10", product.getString("price"))
        // The pasted text had surrounding spaces, and the delivered rawText is expected without
        // them.
        assertEquals("look: $base/p", product.getString("rawText"))
        val jpeg = Base64.decode(product.getString("imageDataUri").removePrefix("data:image/jpeg;base64,"), 0)
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The 1200x600 PNG decodes with sample 4, so about 300 wide.
        assertTrue(maxOf(image.width, image.height) in 1..512)
        assertTrue(shadowOf(wv).wasDestroyCalled())
        assertFalse(MainActivity.offscreenScrapes.containsValue(wv))
    }

    @Test
    fun blankScrapedTitleDeliversTheOgFields() {
        // A blank title and an empty imageUrl leave the og title in place, and price absent.
        activity.play("2", "$base/p", answer(" ", ""))
        activity.settle()
        assertEquals("Og Lamp", product().getString("title"))
        assertFalse(product().has("price"))
    }

    @Test
    fun timeoutDeliversTheOgFieldsOnce() {
        val wv = activity.play("3", "$base/p", null)!!
        // Passing 20 seconds fires the timeout, which delivers the og fields.
        uiLooper.idleFor(Duration.ofSeconds(20))
        activity.settle()
        assertEquals("Og Lamp", product().getString("title"))
        // A late answer after the timeout must not change what was delivered.
        shadowOf(wv).lastEvaluatedJavascriptCallback.onReceiveValue(answer("Lamp", ""))
        activity.settle()
        assertEquals("Og Lamp", product().getString("title"))
    }

    @Test
    fun nonHttpImageIsDeliveredWithoutImageWork() {
        // No settle is called: a data: image URL is delivered without further work.
        activity.play("4", "$base/p", answer("Lamp", "data:image/png;base64,AA=="))
        assertEquals("Lamp", product().getString("title"))
        assertFalse(product().has("imageDataUri"))
    }

    @Test
    fun scrapeLoadsOnlyWebLinks() {
        val wv = activity.play("5", "$base/p", null)!!
        val client = shadowOf(wv).webViewClient
        fun request(url: String) =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) }
                as WebResourceRequest
        // Web URLs load in the scrape view. A mailto link is blocked and nothing new is loaded.
        assertFalse(client.shouldOverrideUrlLoading(wv, request("https://shop.test/p")))
        assertTrue(client.shouldOverrideUrlLoading(wv, request("mailto:a@shop.test")))
        assertEquals("$base/p", shadowOf(wv).lastLoadedUrl)
        // An intent link is blocked, and its decoded browser_fallback_url is loaded instead.
        assertTrue(client.shouldOverrideUrlLoading(wv, request("intent://p#Intent;S.browser_fallback_url=https%3A%2F%2Fshop.test%2Fq;end")))
        assertEquals("https://shop.test/q", shadowOf(wv).lastLoadedUrl)
    }
}
