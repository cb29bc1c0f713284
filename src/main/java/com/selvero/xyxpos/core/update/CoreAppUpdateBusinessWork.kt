/*
 * Counts in-flight work under one lock: begin stores a context under a fresh id and publishes the
 * map size to activeCount, and closing the returned handle removes it; track and trackSuspending
 * close that handle even if the block throws.
 */
package com.selvero.xyxpos.core.update

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks active app work; each entry stays active until the Closeable returned by [begin] is closed.
 */
object CoreAppUpdateBusinessWork {
    private val monitor = Any()
    private val active = linkedMapOf<Long, String>()
    private val count = MutableStateFlow(0)
    val activeCount = count.asStateFlow()
    private var nextId = 0L

    fun begin(context: String): Closeable {
        // The id increment, the insert and the count update happen under one lock, so ids stay
        // unique and the count matches the map.
        val id = synchronized(monitor) {
            nextId += 1
            active[nextId] = context
            count.value = active.size
            nextId
        }
        val closed = AtomicBoolean(false)
        return Closeable {
            // compareAndSet makes close idempotent, so a second close does nothing.
            if (closed.compareAndSet(false, true)) {
                synchronized(monitor) {
                    active.remove(id)
                    count.value = active.size
                }
            }
        }
    }

    fun <T> track(context: String, block: () -> T): T = begin(context).use { block() }

    suspend fun <T> trackSuspending(context: String, block: suspend () -> T): T {
        val closeable = begin(context)
        try {
            return block()
        } finally {
            closeable.close()
        }
    }

    fun snapshot(): Map<Long, String> = synchronized(monitor) { active.toMap() }
}
