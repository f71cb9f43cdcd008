/*
 * Creates a compose-resource asset source and hands it to WebAssetSources.register.
 */
package io.legado.app.web.utils

fun registerComposeWebAssetSource() {
    WebAssetSources.register(ComposeResourceWebAssetSource())
}
