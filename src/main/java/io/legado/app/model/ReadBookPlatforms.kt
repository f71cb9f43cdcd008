/*
 * What the reader asks of the read-aloud engine; without a registered engine nothing is reading.
 */
package io.legado.app.model

import io.legado.app.utils.ProviderRegistry

interface ReadBookPlatform {
    val isReadAloudRun: Boolean get() = false
    val isReadAloudPause: Boolean get() = false
    fun pauseReadAloud() {}
}

object ReadBookPlatforms : ProviderRegistry<ReadBookPlatform>({ object : ReadBookPlatform {} })
