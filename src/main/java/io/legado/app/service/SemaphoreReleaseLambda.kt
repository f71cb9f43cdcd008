/*
 * A suspend function object that ignores its indexed list of named stream suppliers and only frees
 * a semaphore permit.
 */
package io.legado.app.service

import java.io.InputStream

import kotlinx.coroutines.sync.Semaphore

/**
 * Releases the semaphore once a mapped item has been consumed.
 */
class SemaphoreReleaseLambda(private val semaphore: Semaphore) :
    suspend (Pair<Int, List<Pair<String, () -> InputStream>>>) -> Unit {
    override suspend fun invoke(value: Pair<Int, List<Pair<String, () -> InputStream>>>) {
        // Exactly one permit per call, so calls must pair with earlier acquires.
        semaphore.release()
    }
}
