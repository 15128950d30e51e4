/*
 * Orders pairs by their second string, ignoring case through lowercasing.
 */
package com.lanrito.jarvisaistudio

private val SecondLowercaseComparator =
    compareBy<Pair<*, String>> { it.second.lowercase() }
