/*
 * Matches map entries holding this exact WebView instance, compared by reference.
 */
package com.lanrito.jarvisaistudio

import android.webkit.WebView

internal fun WebViewEntryMatcher(view: WebView): (MutableMap.MutableEntry<String, WebView>) -> Boolean =
    {
        it.value === view
    }
