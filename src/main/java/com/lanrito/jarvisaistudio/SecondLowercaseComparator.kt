/*
 * Orders pairs by their second string, ignoring case through lowercasing.
 */
package com.lanrito.jarvisaistudio

internal val SecondLowercaseComparator =
    compareBy<Pair<*, String>> { it.second.lowercase() }
