package io.legado.app.utils

/**
 * Process-wide slot for one implementation, set at start-up by register().
 * A registry with a fallback creates that on first use when nothing was registered.
 */
open class ProviderRegistry<T : Any>(private val fallback: (() -> T)? = null) {
    @Volatile
    private var value: T? = null

    fun register(impl: T) {
        value = impl
    }

    fun getOrNull(): T? = value ?: fallback?.let { f -> synchronized(this) { value ?: f().also { value = it } } }

    fun get(): T = getOrNull() ?: error("${this::class.simpleName} not registered")
}
