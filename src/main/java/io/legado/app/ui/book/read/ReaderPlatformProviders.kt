/*
 * Holds one process-wide provider; register replaces any earlier one, and getOrNull returns null
 * until then.
 */
package io.legado.app.ui.book.read

object ReaderPlatformProviders {
    /**
     * Volatile makes a provider registered on one thread visible to reads on others.
     */
    @Volatile
    private var impl: ReaderPlatformProvider? = null

    fun register(provider: ReaderPlatformProvider) {
        impl = provider
    }

    fun getOrNull(): ReaderPlatformProvider? {
        return impl
    }
}
