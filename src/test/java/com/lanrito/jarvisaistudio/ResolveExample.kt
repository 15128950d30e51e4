/*
 * Starts the app under Robolectric: resolves -Dtext=… as the page would, answers the offscreen
 * scrape with -Dscraped=… (or null) as the web engine would, and prints what reaches the page.
 */
package com.lanrito.jarvisaistudio

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResolveExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val answer = System.getProperty("scraped")?.let(JSONObject::quote) ?: "null"
        activity.play("1", System.getProperty("text", ""), answer)
        activity.settle()
        println(activity.delivered)
    }
}
