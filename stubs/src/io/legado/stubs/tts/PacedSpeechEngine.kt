/*
 * Stands in for the operating system's text-to-speech engine: it makes no sound, but "speaks" at
 * the speech rate (200 words a minute at rate 1, a CJK character counting as a word), reporting
 * each word's offset when it is reached, so progress, pause, stop and timers behave as with a voice.
 */
package io.legado.stubs.tts

import io.legado.app.help.tts.SpeechEngine
import kotlinx.coroutines.delay

class PacedSpeechEngine : SpeechEngine {
    private val word = Regex("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}]|[\\p{L}\\p{N}]+")

    override suspend fun speak(text: String, rate: Float, onWord: suspend (Int) -> Unit) {
        val perWord = (60_000f / (200f * rate.coerceAtLeast(0.01f))).toLong()
        for (m in word.findAll(text)) {
            onWord(m.range.first)
            delay(perWord)
        }
    }
}
