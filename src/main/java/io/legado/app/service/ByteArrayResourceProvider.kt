/*
 * Serves the same in-memory bytes for every href, with a fresh stream per call so each read starts
 * at zero.
 */
package io.legado.app.service

import io.legado.app.lib.epublib.domain.LazyResourceProvider
import java.io.ByteArrayInputStream

class ByteArrayResourceProvider(
    private val imageByteArray: ByteArray,
) : LazyResourceProvider {

    override fun getResourceStream(href: String): ByteArrayInputStream {
        return ByteArrayInputStream(imageByteArray)
    }
}
