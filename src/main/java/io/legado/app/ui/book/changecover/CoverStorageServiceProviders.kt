/*
 * Stores one cover storage service for the host; get falls back to the default until register
 * runs.
 */
package io.legado.app.ui.book.changecover

/**
 * 宿主注册 [CoverStorageService]；未注册时回落到 [DefaultCoverStorageService]。
 */
object CoverStorageServiceProviders {
    @Volatile private var impl: CoverStorageService? = null

    /**
     * A later call replaces the previously registered service.
     */
    fun register(impl: CoverStorageService) {
        this.impl = impl
    }

    fun get(): CoverStorageService = impl ?: DefaultCoverStorageService
}
