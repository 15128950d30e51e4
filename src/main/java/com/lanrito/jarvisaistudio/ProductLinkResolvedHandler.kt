/*
 * Picks which product object to deliver and adds the trimmed rawText before any image work. The
 * scraped object is used only when its title is non-blank; otherwise the earlier parsed object is
 * used and changed in place. Image URLs that start with neither http nor // skip the executor and
 * are delivered synchronously.
 */
package com.lanrito.jarvisaistudio

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Result callback for resolveMarketplaceProductLinkHttp; fetches the optional image bytes on the executor. */
internal fun ProductLinkResolvedHandler(
    activity: MainActivity,
    requestId: String,
    currentUrl: Ref.ObjectRef<String>,
    parsed: JSONObject,
    rawText: String,
    preCtx: MainActivity.WebViewNetContext,
): (JSONObject?) -> Unit = { obj ->
    val object1 =
        if (obj != null && obj.optString("title").isNotBlank()) obj
        else parsed
    object1.put("rawText", rawText.trim())
    val meta = object1.optString("imageUrl", "")
    val urlOk =
        meta.startsWith("http") ||
            meta.startsWith("//")
    if (!urlOk) {
        activity.deliverResolvedProductLink(requestId, object1)
    } else {
        activity.executor.execute {
            var triple: Triple<ByteArray?, String?, *>? = null
            try {
                // The referring page for the image request is the scraped finalUrl, or the last
                // tracked URL if finalUrl is missing.
                val imageLookupPage =
                    object1.optString("finalUrl", currentUrl.element)
                triple =
                    activity.downloadImageBytesFollowRedirects(
                        meta,
                        imageLookupPage,
                        preCtx,
                    )
            } catch (_: Exception) { }
            // A download failure leaves triple null, and null bytes skip decoding, so delivery
            // still happens exactly once, just without imageDataUri.
            val b = triple
                ?.takeIf { (p, _) -> p != null }
                ?.let { (p, m) ->
                    activity.decodeImageToCompactDataUri(p!!, m)
                }
            if (b != null) {
                val (dataUri, _) = b
                object1.put("imageDataUri", dataUri)
            }
            activity.deliverResolvedProductLink(requestId, object1)
        }
    }
}
