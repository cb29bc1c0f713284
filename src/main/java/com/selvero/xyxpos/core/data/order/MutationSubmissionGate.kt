/*
 * Coordinates order mutations with two locks. The lifecycle read-write lock lets ordinary work run
 * at the same time, while reset takes its write side for exclusive access. A reentrant submission
 * lock serializes commits. Every acquiring method takes the lifecycle lock first and the
 * submission lock second.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

internal class MutationSubmissionGate {
    private val lifecycle = ReentrantReadWriteLock()
    val lock = ReentrantLock()

    fun <T> withLifecycle(block: () -> T): T = CoreAppUpdateBusinessWork.track("order-mutation-lifecycle") {
        lifecycle.readLock().withLock(block)
    }

    fun <T> serialized(block: () -> T): T = withLifecycle { lock.withLock(block) }

    /**
     * ReentrantReadWriteLock cannot upgrade a read hold to a write hold, so calling reset inside
     * withLifecycle blocks forever.
     */
    fun <T> reset(block: () -> T): T = lifecycle.writeLock().withLock { lock.withLock(block) }

    /**
     * 调用方必须已持有营业生命周期读锁；执行 block 期间临时释放当前线程
     * 重入持有的全部业务提交锁，block 结束后按相同次数重新加锁。
     */
    fun <T> network(block: () -> T): T {
        check(lifecycle.readHoldCount > 0) { "网络操作必须持有营业生命周期" }
        // Releases every reentrant hold, so other threads can commit while block runs. For
        // example, two nested serialized calls give holdCount 2, which means two unlocks. Finally
        // restores the same count even when block throws.
        val recursiveHolds = lock.holdCount
        repeat(recursiveHolds) { lock.unlock() }
        return try {
            block()
        } finally {
            repeat(recursiveHolds) { lock.lock() }
        }
    }

    /** 可中断地依次获取生命周期写锁与业务提交锁后执行 block。 */
    fun <T> resetInterruptibly(block: () -> T): T =
        lifecycle.writeLock().let { writeLock ->
            writeLock.lockInterruptibly()
            try {
                lock.lockInterruptibly()
                try {
                    block()
                } finally {
                    lock.unlock()
                }
            } finally {
                writeLock.unlock()
            }
        }
}
