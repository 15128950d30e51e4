/*
 * Each call opens a new stream over the same byte array.
 */
package com.lanrito.jarvisaistudio

import java.io.InputStream

internal fun ByteArrayStreamProvider(bytes: ByteArray): () -> InputStream =
    { bytes.inputStream() }
