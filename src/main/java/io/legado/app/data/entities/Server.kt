/*
 * A remote server row; getWebDavConfig decodes its JSON config on demand.
 */
package io.legado.app.data.entities

import androidx.room3.Entity
import androidx.room3.PrimaryKey
import io.legado.app.data.dataJson
import kotlinx.serialization.Serializable

/** A remote book server; [config] is the JSON of the settings of its [type]. */
@Serializable
@Entity(tableName = "servers")
data class Server(
    @PrimaryKey var id: Long = System.currentTimeMillis(),
    var name: String = "",
    var type: TYPE = TYPE.WEBDAV,
    var config: String? = null,
    var sortNumber: Int = 0,
) {
    enum class TYPE { WEBDAV }

    /**
     * No field has a default, so JSON missing any of them fails to decode.
     */
    @Serializable
    data class WebDavConfig(val url: String, val username: String, val password: String)

    /**
     * Gives null when config is null, the type differs or decoding throws; "{}" gives null.
     */
    fun getWebDavConfig(): WebDavConfig? = config?.takeIf { type == TYPE.WEBDAV }
        ?.let { runCatching { dataJson.decodeFromString(WebDavConfig.serializer(), it) }.getOrNull() }
}
