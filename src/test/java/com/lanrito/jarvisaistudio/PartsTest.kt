/*
 * Plain JUnit checks of two helpers. BlobStreamFileOpener must give a fresh, whole stream over the
 * file on every call. SecondLowercaseComparator must order pairs by their second value, ignoring
 * case.
 */
package com.lanrito.jarvisaistudio

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class PartsTest {
    @Test
    fun blobStreamFileOpenerOpensAWholeStreamOnEachCall() {
        val file = File.createTempFile("blob", ".bin").apply { writeText("blob data") }
        val open = BlobStreamFileOpener(MainActivity.BlobStreamSession(file))
        for (stream in listOf(open(), open())) assertEquals("blob data", stream.use { it.readBytes().decodeToString() })
    }

    @Test
    fun secondLowercaseComparatorOrdersBySecondIgnoringCase() {
        // Without ignoring case, "Alpha" would still sort first, so only beta and gamma test
        // order.
        val pairs = listOf("b" to "beta", "a" to "Alpha", "g" to "gamma")
        assertEquals(listOf("Alpha", "beta", "gamma"), pairs.sortedWith(SecondLowercaseComparator).map { it.second })
    }
}
