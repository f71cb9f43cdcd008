/*
 * Suspending wrapper that starts the shared cache-processing job when run is called.
 */
package io.legado.app.ui.route

import io.legado.app.model.CacheBookShared

class CacheProcessJobStarter {
    
    suspend fun run() {
        CacheBookShared.startProcessJob()
    }
}
