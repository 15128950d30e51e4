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
    val product =
        if (obj != null && obj.optString("title").isNotBlank()) obj
        else parsed
    product.put("rawText", rawText.trim())
    val imageUrl = product.optString("imageUrl", "")
    val urlOk =
        imageUrl.startsWith("http") ||
            imageUrl.startsWith("//")
    if (!urlOk) {
        activity.deliverResolvedProductLink(requestId, product)
    } else {
        activity.executor.execute {
            var triple: Triple<ByteArray?, String?, *>? = null
            try {
                // The referring page for the image request is the scraped finalUrl, or the last
                // tracked URL if finalUrl is missing.
                val imageLookupPage =
                    product.optString("finalUrl", currentUrl.element)
                triple =
                    activity.downloadImageBytesFollowRedirects(
                        imageUrl,
                        imageLookupPage,
                        preCtx,
                    )
            } catch (_: Exception) { }
            // A download failure leaves triple null, and null bytes skip decoding, so delivery
            // still happens exactly once, just without imageDataUri.
            val compactImage = triple
                ?.takeIf { (bytes, _) -> bytes != null }
                ?.let { (bytes, mime) ->
                    activity.decodeImageToCompactDataUri(bytes!!, mime)
                }
            if (compactImage != null) {
                val (dataUri, _) = compactImage
                product.put("imageDataUri", dataUri)
            }
            activity.deliverResolvedProductLink(requestId, product)
        }
    }
}
