/*
 * Reads the device's broadcast target addresses on a background thread and lets concurrent callers
 * share one read. `begin` returns the task already in flight if it has not finished. Otherwise it
 * creates a new task, records it under the admission lock, and submits it to the executor after
 * leaving the lock. Results are deduplicated by host address. A failure in the reader is logged
 * and rethrown, so callers see it through the Future.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.data.sync.logSyncFailure
import java.net.InetAddress
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class LanBroadcastTargetLookup internal constructor(
    /**
     * 读取本机广播目标地址的入口。
     */
    private val readTargets: () -> List<InetAddress> = { readLocalBroadcastTargets() },
    private val executor: Executor = readers
) {
    private val admission = Any()
    private var inFlight: FutureTask<List<InetAddress>>? = null

    /**
     * 返回正在进行的或新建的读取任务。
     */
    internal fun begin(diagnosticContext: String): Future<List<InetAddress>> {
        val (task, submitted) = synchronized(admission) {
            // A task that has completed, failed or been cancelled is not reused, so any later call
            // starts a fresh read.
            val current = inFlight?.takeUnless { it.isDone }
            // Only the caller that creates the task receives it as `submitted`, so each task is
            // submitted exactly once.
            if (current != null) return@synchronized current to null
            lateinit var created: FutureTask<List<InetAddress>>
            created = FutureTask(Callable {
                try {
                    readTargets().distinctBy { it.hostAddress }
                } catch (error: Exception) {
                    logSyncFailure("LanSyncLocator", "广播网卡候选读取失败", diagnosticContext, error)
                    throw error
                }
            })
            inFlight = created
            created to created
        }
        submitted ?: return task
        try {
            // Submission happens outside the lock, so an executor that blocks or throws never
            // holds up `admission`.
            executor.execute(submitted)
        } catch (error: Exception) {
            // Cancelling marks the task as done, so callers get a CancellationException and the
            // next `begin` creates a new task instead of waiting on one that never ran.
            submitted.cancel(false)
            logSyncFailure("LanSyncLocator", "广播网卡候选调度失败", diagnosticContext, error)
        }
        return task
    }

    companion object {
        /**
         * With no core threads, at most one thread and a SynchronousQueue, a submission made while
         * that thread is busy is rejected. The idle thread exits after 30 seconds, and it is a
         * daemon thread, so it does not keep the process alive.
         */
        private val readers = ThreadPoolExecutor(
            0,
            1,
            30L,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            ThreadFactory { runnable ->
                Thread(runnable, "lan-broadcast-addresses").apply { isDaemon = true }
            }
        )

        internal val shared = LanBroadcastTargetLookup()
    }
}
