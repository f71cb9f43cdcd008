/*
 * Lets the user pick a file through platform services, limited by the text filter.
 */
package io.legado.app.ui.route

import io.legado.app.ui.root.FileFilter
import io.legado.app.ui.root.PlatformServices

internal class PickFilePath(private val services: PlatformServices) {
    fun run() = services.files.pickFile(FileFilter.text)
}
