/*
 * Stands in for a media player (the audio and video playback engine with its decoders and sound and
 * picture output, which this desktop build lacks). It opens a URL or file, reads the stream's length
 * where it can (a WAV or MP3 header, else Content-Length at a guessed 128 kbit/s) and moves the
 * position with the clock at the chosen speed. Nothing is decoded or played out.
 */
package io.legado.stubs.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

class StandInMediaPlayer(private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)) {
    data class Status(
        val url: String = "",
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        val playing: Boolean = false,
        val buffering: Boolean = false,
        val ended: Boolean = false,
        val speed: Float = 1f,
        val error: String? = null,
    )

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status

    /** Called (off the main thread) when the position reaches the end. */
    @Volatile var onEnded: (() -> Unit)? = null
    private var openJob: Job? = null
    private var ticker: Job? = null
    private var anchorPos = 0L
    private var anchorNanos = 0L

    val positionMs: Long get() = if (_status.value.playing) current() else _status.value.positionMs

    fun open(url: String, headers: Map<String, String> = emptyMap(), startMs: Long = 0, play: Boolean = true) {
        ticker?.cancel()
        openJob?.cancel()
        _status.value = Status(url, startMs.coerceAtLeast(0), buffering = true, speed = _status.value.speed)
        openJob = scope.launch {
            val length = runCatching { probeDurationMs(url, headers) }
            _status.update { s ->
                length.fold({ s.copy(durationMs = it, buffering = false, positionMs = s.positionMs.coerceAtMost(it.takeIf { d -> d > 0 } ?: Long.MAX_VALUE)) },
                    { s.copy(buffering = false, error = it.message ?: it.toString()) })
            }
            if (play && length.isSuccess) play()
        }
    }

    fun play() = synchronized(this) {
        val s = _status.value
        if (s.playing || s.buffering || s.url.isEmpty() || s.error != null) return
        anchorPos = if (s.ended) 0 else s.positionMs
        anchorNanos = System.nanoTime()
        _status.value = s.copy(playing = true, ended = false, positionMs = anchorPos)
        ticker = scope.launch {
            while (isActive) {
                delay(200)
                tick()
            }
        }
    }

    fun pause() = synchronized(this) {
        if (!_status.value.playing) return
        val p = current()
        ticker?.cancel()
        _status.update { it.copy(playing = false, positionMs = p) }
    }

    fun seekTo(ms: Long) = synchronized(this) {
        val d = _status.value.durationMs
        anchorPos = if (d > 0) ms.coerceIn(0, d) else ms.coerceAtLeast(0)
        anchorNanos = System.nanoTime()
        _status.update { it.copy(positionMs = anchorPos, ended = false) }
    }

    fun setSpeed(speed: Float) = synchronized(this) {
        anchorPos = positionMs
        anchorNanos = System.nanoTime()
        _status.update { it.copy(speed = speed, positionMs = anchorPos) }
    }

    fun release() = synchronized(this) {
        openJob?.cancel()
        ticker?.cancel()
        _status.value = Status(speed = _status.value.speed)
    }

    private fun current(): Long {
        val s = _status.value
        // Position comes from the clock, not from playback: an anchor of 10,000 ms with 3 s
        // elapsed at speed 1.5 gives 14,500 ms, capped at the duration when one is known.
        val p = anchorPos + ((System.nanoTime() - anchorNanos) / 1_000_000 * s.speed).toLong()
        return if (s.durationMs > 0) p.coerceAtMost(s.durationMs) else p
    }

    private fun tick() {
        val ended = synchronized(this) {
            val p = current()
            val s = _status.value
            val end = s.playing && s.durationMs > 0 && p >= s.durationMs
            _status.value = s.copy(positionMs = p, playing = s.playing && !end, ended = end)
            if (end) ticker?.cancel()
            end
        }
        if (ended) onEnded?.invoke()
    }

    companion object {
        private val mp3Rates = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        private val mp3Rates2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)

        /** The stream's length in ms: from a WAV or MP3 header, else guessed from its size; 0 when unknown. */
        fun probeDurationMs(url: String, headers: Map<String, String>): Long {
            val u = if ("://" in url) URL(url) else File(url).toURI().toURL()
            val conn = u.openConnection().apply { headers.forEach(::setRequestProperty) }
            val head = conn.getInputStream().use { it.readNBytes(4096) }
            val length = conn.contentLengthLong
            // With no WAV or MP3 header found, length is guessed at 128 kbit/s (bytes × 8 / 128
            // ms), so 1,600,000 bytes reads as 100,000 ms whatever the real bitrate; a length of 0
            // or unknown (-1) gives 0.
            return wavMs(head) ?: mp3Ms(head, length) ?: if (length > 0) length * 8 / 128 else 0
        }

        private fun wavMs(b: ByteArray): Long? {
            if (b.size < 12 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WAVE") return null
            val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            var i = 12
            var byteRate = 0
            while (i + 8 <= b.size) {
                val id = String(b, i, 4)
                val size = buf.getInt(i + 4)
                if (id == "fmt " && i + 16 <= b.size) byteRate = buf.getInt(i + 16)
                if (id == "data") return if (byteRate > 0) size.toLong() * 1000 / byteRate else null
                i += 8 + size + (size and 1)
            }
            return null
        }

        private fun mp3Ms(b: ByteArray, length: Long): Long? {
            var i = 0
            if (b.size > 10 && String(b, 0, 3) == "ID3") {
                i = 10 + ((b[6].toInt() and 0x7F) shl 21 or (b[7].toInt() and 0x7F shl 14) or (b[8].toInt() and 0x7F shl 7) or (b[9].toInt() and 0x7F))
            }
            while (i + 3 < b.size) {
                if (b[i].toInt() and 0xFF == 0xFF && b[i + 1].toInt() and 0xE0 == 0xE0) {
                    val mpeg1 = b[i + 1].toInt() shr 3 and 3 == 3
                    val rate = (if (mpeg1) mp3Rates else mp3Rates2).getOrNull(b[i + 2].toInt() shr 4 and 0xF) ?: 0
                    // Only the first frame's bitrate is used, so a variable-bitrate file is timed
                    // as if every frame matched it.
                    return if (rate > 0 && length > 0) (length - i) * 8 / rate else null
                }
                i++
            }
            return null
        }
    }
}
