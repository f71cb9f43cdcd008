/*
 * Pairs an output stream with the URI string of its export target.
 */
package io.legado.app.service

import java.io.OutputStream

data class ExportFileHandle(
    val outputStream: OutputStream,
    val uri: String,
)
