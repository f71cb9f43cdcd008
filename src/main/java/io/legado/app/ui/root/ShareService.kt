/*
 * Abstracts sharing either plain text or a file path with its MIME type.
 */
package io.legado.app.ui.root

interface ShareService {
    fun shareText(text: String)
    fun shareFile(filePath: String, mimeType: String)
}
