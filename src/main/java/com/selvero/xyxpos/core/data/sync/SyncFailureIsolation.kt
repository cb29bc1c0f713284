package com.selvero.xyxpos.core.data.sync

import java.util.concurrent.CancellationException

/**
 * Keeps one bad record from hiding the rest of the batch.
 *
 * Each failing item is reported through `failed` and skipped. Cancellation is
 * rethrown immediately.
 */
internal object SyncFailureIsolation {
    inline fun <T, R : Any> collect(
        items: Iterable<T>,
        failed: (T, Exception) -> Unit,
        apply: (T) -> R?
    ): List<R> {
        val results = ArrayList<R>()
        items.forEach { item ->
            try {
                // A null result is skipped silently and is not counted as a failure.
                apply(item)?.let(results::add)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failed(item, error)
            }
        }
        return results
    }

    /**
     * Same rules as collect, but apply may suspend.
     */
    suspend inline fun <T, R : Any> collectSuspending(
        items: Iterable<T>,
        failed: (T, Exception) -> Unit,
        apply: suspend (T) -> R?
    ): List<R> {
        val results = ArrayList<R>()
        items.forEach { item ->
            try {
                apply(item)?.let(results::add)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failed(item, error)
            }
        }
        return results
    }

    /** Throws one exception carrying every failure, the first as cause and the rest suppressed. */
    fun requireComplete(failures: List<Exception>) {
        if (failures.isEmpty()) return
        // The count includes the first failure, which also becomes the cause.
        val error = SyncIsolatedRecordsException(failures.size, failures.first())
        failures.drop(1).forEach { error.addSuppressed(it) }
        throw error
    }
}
