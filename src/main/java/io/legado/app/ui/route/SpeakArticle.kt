/*
 * Toggles speech: a call while speaking stops it. Otherwise the HTML is fetched, and a null or
 * blank page is skipped. Any other page is reduced to text lines and spoken.
 */
package io.legado.app.ui.route

import com.fleeksoft.ksoup.Ksoup
import io.legado.app.help.tts.OneShotTts
import io.legado.app.utils.textArray

internal suspend fun speakArticle(
    tts: OneShotTts,
    htmlProvider: suspend () -> String?,
): Unit = run {
    if (tts.isSpeaking) {
        tts.stop()
        return
    }

    val html = htmlProvider()
    if (html.isNullOrBlank()) return
    val text =
        Ksoup
            .parse(html)
            .textArray()
            .joinToString("\n")
    tts.speak(text)
}
