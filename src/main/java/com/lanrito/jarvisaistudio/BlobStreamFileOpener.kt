/*
 * Opens a new stream over the session's file on every invocation.
 */
package com.lanrito.jarvisaistudio

import java.io.InputStream

internal class BlobStreamFileOpener(private val session: MainActivity.BlobStreamSession) :
    () -> InputStream {
    override fun invoke(): InputStream =
        session.file.inputStream()
}
