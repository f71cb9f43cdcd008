/*
 * Where the web service reads its page files from, by path under "web/".
 */
package io.legado.app.web.utils

import io.legado.app.utils.ProviderRegistry

interface WebAssetSource {
    suspend fun read(path: String): ByteArray
}

object WebAssetSources : ProviderRegistry<WebAssetSource>()
