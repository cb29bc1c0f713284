/*
 * Hands each received frame to a small per-source thread pool while a shared byte budget caps
 * frame data queued or running. Callers get a pool from executorFor, then submit through execute,
 * which reserves bytes first and releases them when the task ends or submission fails. close
 * refuses new work and stops every pool.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.data.sync.runIndependentSyncSteps
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 按来源分配有界接收线程池，并以总字节预算限制尚未处理完的帧；预算不足或
 * 已关闭时抛出 RejectedExecutionException。
 */
internal class LanReceiveDispatcher(
    private val threadFactory: ThreadFactory,
    private val maxSources: Int = 32,
    private val pendingPerSource: Int = 7,
    private val maxBufferedBytes: Int = 8 * 1024 * 1024
) {
    /**
     * Insertion order decides which idle pool is evicted first.
     */
    private val executors = linkedMapOf<String, ThreadPoolExecutor>()
    private var bufferedBytes = 0
    private var closed = false

    fun execute(executor: ThreadPoolExecutor, frameBytes: Int, task: () -> Unit) {
        synchronized(this) {
            // Subtracting avoids overflow: with 8 MiB and 8,000,000 bytes reserved, a 400,000-byte
            // frame exceeds the 388,608 left.
            if (closed || frameBytes > maxBufferedBytes - bufferedBytes) {
                throw RejectedExecutionException("LAN receive frame budget exhausted bytes=$frameBytes reserved=$bufferedBytes")
            }
            bufferedBytes += frameBytes
        }
        // If the pool rejects the task, the reservation is returned before rethrowing.
        try {
            executor.execute {
                try {
                    task()
                } finally {
                    synchronized(this) { bufferedBytes -= frameBytes }
                }
            }
        } catch (failure: Throwable) {
            synchronized(this) { bufferedBytes -= frameBytes }
            throw failure
        }
    }

    @Synchronized
    fun executorFor(source: String): ThreadPoolExecutor? {
        if (closed) return null
        executors[source]?.let { return it }
        // Only a pool with no active thread and an empty queue is evicted; if all are busy, null
        // is returned.
        if (executors.size >= maxSources) {
            val evictable = executors.entries.firstOrNull { (_, executor) ->
                executor.activeCount == 0 && executor.queue.isEmpty()
            } ?: return null
            executors.remove(evictable.key)
            evictable.value.shutdown()
        }
        // Two threads plus seven queue slots accept nine frames per source by default; AbortPolicy
        // throws on the tenth.
        return ThreadPoolExecutor(
            2,
            2,
            30L,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(pendingPerSource),
            threadFactory,
            ThreadPoolExecutor.AbortPolicy()
        ).apply {
            allowCoreThreadTimeOut(true)
            executors[source] = this
        }
    }

    @Synchronized
    fun close() {
        closed = true
        // The step list is built before any step runs, so removing entries inside steps does not
        // disturb iteration.
        runIndependentSyncSteps(
            executors.map { (key, value) ->
                key to {
                    value.shutdownNow()
                    executors.remove(key)
                    Unit
                }
            }
        ) { source, failure ->
            CoreLogger.e("LanReceiveDispatcher", "close receiver failed source=$source", failure)
        }
    }
}
