/*
 * Asks the platform file service for a save location under the given export name. The result is
 * nullable.
 */
package io.legado.app.ui.route

import io.legado.app.ui.root.PlatformServices

internal class SavePathPicker(
    private val services: PlatformServices,
    private val exportFileName: String,
) {
    suspend fun pick(): String? {
        return services.files.saveFile(exportFileName)
    }
}
