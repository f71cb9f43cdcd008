package io.legado.app.utils

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.ConcurrentHashMap

/**
 * Named event channels. [with] delivers to current collectors only; [withSticky] is a separate
 * channel that also replays the last event to new collectors.
 */
object FlowBus {
    private val plain = ConcurrentHashMap<String, MutableSharedFlow<Any?>>()
    private val sticky = ConcurrentHashMap<String, MutableSharedFlow<Any?>>()

    private fun flow(map: ConcurrentHashMap<String, MutableSharedFlow<Any?>>, key: String, replay: Int) =
        map.getOrPut(key) { MutableSharedFlow(replay, 64, BufferOverflow.DROP_OLDEST) }

    @Suppress("UNCHECKED_CAST")
    fun <T> with(key: String): MutableSharedFlow<T> = flow(plain, key, 0) as MutableSharedFlow<T>

    @JvmName("withAny")
    fun with(key: String): MutableSharedFlow<Any?> = flow(plain, key, 0)

    @Suppress("UNCHECKED_CAST")
    fun <T> withSticky(key: String): MutableSharedFlow<T> = flow(sticky, key, 1) as MutableSharedFlow<T>

    @JvmName("withStickyAny")
    fun withSticky(key: String): MutableSharedFlow<Any?> = flow(sticky, key, 1)
}
