/*
 * Update check: reads the latest release note (JSON: tag_name, body, html_url, assets with name and
 * browser_download_url) from the address in the setting "updateUrl".
 */
package io.legado.app.help.update

import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.http.OkHttpClientProviders
import io.legado.app.help.http.newCallResponseBody
import io.legado.app.utils.KS_JSON
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When hasAsset is false, downloadUrl and fileName are empty strings.
 */
data class UpdateCheckInfo(
    val versionName: String,
    val hasAsset: Boolean,
    val downloadUrl: String,
    val fileName: String,
    val landingUrl: String,
    val releaseNote: String,
)

object AppUpdate {
    const val VERSION = "1.0.0"
    const val DEFAULT_URL = "http://localhost:8662/releases/latest"

    @Serializable
    private class Asset(val name: String, @SerialName("browser_download_url") val url: String)

    @Serializable
    private class Release(@SerialName("tag_name") val tag: String, val body: String = "", @SerialName("html_url") val page: String = "",
        val assets: List<Asset> = emptyList())

    /** The newer release, or null when this version is the latest. */
    suspend fun check(): UpdateCheckInfo? {
        val url = PreferenceProviders.get().getString("updateUrl", DEFAULT_URL)
        /**
         * The whole response body is read as the JSON text and closed by use.
         */
        val json = OkHttpClientProviders.get().okHttpClient.newCallResponseBody { url(url) }.use { it.string() }
        val r = KS_JSON.decodeFromString(Release.serializer(), json)
        /**
         * A leading v is dropped from the tag. "v1.0.10" against "1.0.0" gives 10 over 0, so it
         * counts as newer, while an equal or lower tag gives null.
         */
        if (compare(r.tag.removePrefix("v"), VERSION) <= 0) return null
        /**
         * Only the first listed asset is offered.
         */
        val asset = r.assets.firstOrNull()
        return UpdateCheckInfo(r.tag, asset != null, asset?.url.orEmpty(), asset?.name.orEmpty(), r.page, r.body)
    }

    private fun compare(a: String, b: String): Int {
        // Parts that are not whole numbers count as 0, so "1.2-beta" compares as 1.0.
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros, so "1.0" equals "1.0.0"; the first differing part
        // decides the sign.
        return (0 until maxOf(x.size, y.size)).map { (x.getOrElse(it) { 0 }).compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
    }
}
