/*
 * The speech device read aloud speaks through, and its settings (preferences ttsSpeechRate,
 * ttsFollowSys). Without a registered engine the paced stand-in of stubs/tts is used.
 */
package io.legado.app.help.tts

import io.legado.app.help.config.PreferenceProviders
import io.legado.app.utils.ProviderRegistry
import io.legado.stubs.tts.PacedSpeechEngine

interface SpeechEngine {
    /** Speaks [text] at [rate] (1 = normal), calling [onWord] with each word's offset as it is reached; returns when done. */
    suspend fun speak(text: String, rate: Float, onWord: suspend (Int) -> Unit)
}

object SpeechEngines : ProviderRegistry<SpeechEngine>({ PacedSpeechEngine() })

object TtsSettings {
    private val prefs get() = PreferenceProviders.get()
    var speechRate: Float
        get() = prefs.getStringOrNull("ttsSpeechRate")?.toFloatOrNull() ?: 1f
        set(v) = prefs.putString("ttsSpeechRate", v.toString())
    var followSys: Boolean
        get() = prefs.getBoolean("ttsFollowSys", false)
        set(v) = prefs.putBoolean("ttsFollowSys", v)

    /** The rate speech uses: the system default (1) while following the system. */
    val effectiveRate: Float get() = if (followSys) 1f else speechRate
}
