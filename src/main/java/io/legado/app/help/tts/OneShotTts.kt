/*
 * Speaks one piece of text (a selection, an article) through the speech engine, apart from the
 * book's read aloud; a new call replaces what is being spoken.
 */
package io.legado.app.help.tts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class OneShotTts {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    val isSpeaking: Boolean get() = job?.isActive == true

    fun speak(text: String) {
        job?.cancel()
        job = scope.launch { SpeechEngines.get().speak(text, TtsSettings.effectiveRate) {} }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
