/*
 * Serves web asset requests by reading the requested path out of the bundled compose resources,
 * returning raw bytes.
 */
package io.legado.app.web.utils

import legado.ui.generated.resources.Res

internal class ComposeResourceWebAssetSource : WebAssetSource {
    // Web assets are bundled under the "files/" directory of the compose resources
    override suspend fun read(path: String): ByteArray {
        return Res.readBytes("files/$path")
    }
}
