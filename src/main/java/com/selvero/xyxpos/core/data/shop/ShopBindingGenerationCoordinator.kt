/*
 * Coordinates publication of shop bindings with a read-write lock and a generation counter. A
 * publisher takes the write lock, may advance the generation, and then publishes using the
 * resulting number. Readers in withCurrentGeneration hold the read lock, so no publication runs
 * during their block. publishBindingChecked also rejects a publisher whose expected generation is
 * stale.
 */
package com.selvero.xyxpos.core.data.shop

import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Serializes shop binding publication and tracks its generation counter.
 */
class ShopBindingGenerationCoordinator(
    initialGeneration: Long = 0L,
) {
    private val bindingLock = ReentrantReadWriteLock()
    private val generationReadLock = bindingLock.readLock()
    private val bindingWriteLock = bindingLock.writeLock()
    private val publishedIdentityLock = Any()
    /**
     * Volatile so currentGeneration can read it without taking any lock.
     */
    @Volatile private var generation: Long = initialGeneration

    fun currentGeneration(): Long = generation

    fun <T> withPublishedGeneration(block: (Long) -> T): T {
        // This lock excludes only generation advances, not the binding write lock, so the block
        // sees a generation that cannot change mid-block.
        return synchronized(publishedIdentityLock) {
            block(generation)
        }
    }

    private fun advancePublishedGeneration() {
        synchronized(publishedIdentityLock) {
            // Wraps to 0 after Long.MAX_VALUE instead of overflowing to a negative value.
            generation = if (generation == Long.MAX_VALUE) 0L else generation + 1L
        }
    }

    fun <T> withCurrentGeneration(block: (Long) -> T): T {
        if (!generationReadLock.tryLock()) {
            generationReadLock.lock()
        }
        return try {
            block(generation)
        } finally {
            generationReadLock.unlock()
        }
    }

    fun <T> publishBinding(
        advanceGeneration: Boolean,
        publishSnapshot: (Long) -> T,
    ): T {
        return publishBinding({ advanceGeneration }, publishSnapshot)
    }

    fun <T> publishBinding(
        shouldAdvanceGeneration: () -> Boolean,
        publishSnapshot: (Long) -> T,
    ): T {
        // Blocks until every read-lock holder has released.
        bindingWriteLock.lock()
        return try {
            if (shouldAdvanceGeneration()) {
                advancePublishedGeneration()
            }
            publishSnapshot(generation)
        } finally {
            bindingWriteLock.unlock()
        }
    }

    fun <T> publishBindingChecked(
        expectedGeneration: Long,
        validateScope: () -> Unit,
        shouldAdvanceGeneration: () -> Boolean,
        publishSnapshot: (Long) -> T,
    ): T {
        bindingWriteLock.lock()
        return try {
            // Failing here throws before validateScope or any advance, so nothing is published;
            // for example, expected=4 with current=5 is rejected.
            check(generation == expectedGeneration) {
                "店铺绑定代际已变化，拒绝发布旧绑定：expected=$expectedGeneration, current=$generation"
            }
            validateScope()
            if (shouldAdvanceGeneration()) {
                advancePublishedGeneration()
            }
            publishSnapshot(generation)
        } finally {
            bindingWriteLock.unlock()
        }
    }
}
