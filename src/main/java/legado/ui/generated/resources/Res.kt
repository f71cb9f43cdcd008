/*
 * Anchors the generated resource API: readBytes resolves a path inside this module's resource
 * directory, and the empty nested objects only host extension properties.
 */
package legado.ui.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
object Res {
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/legado.ui.generated.resources/$path")

    object drawable

    object string

    object array
}
