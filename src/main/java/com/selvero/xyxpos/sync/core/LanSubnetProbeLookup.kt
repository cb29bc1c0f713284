/*
 * Runs the subnet target lookup on a background executor and allows at most one lookup in flight.
 * begin starts a new task, reuses the running one for the same local address, or returns null
 * while a different address is still being looked up. The shared instance runs its lookups on a
 * single daemon thread.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.log.CoreLogger
import java.net.InetAddress
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

class LanSubnetProbeLookup(
    private val readTargets: (String) -> List<InetAddress> = ::resolveLocalSubnetProbeTargets,
    private val executor: Executor = sharedExecutor
) {
    private val admission = Any()
    /**
     * Holds the address and task of the latest lookup. It is guarded by admission and replaced
     * once its task is done.
     */
    private var inFlight: Pair<String, FutureTask<List<InetAddress>>>? = null

    internal fun begin(localAddress: String, diagnosticContext: String): Future<List<InetAddress>>? {
        var task: FutureTask<List<InetAddress>>? = null
        var newTask: FutureTask<List<InetAddress>>? = null

        synchronized(admission) {
            val current = inFlight
            if (current == null || current.second.isDone) {
                task = FutureTask {
                    runCatching { readTargets(localAddress) }
                        .onFailure { error ->
                            CoreLogger.e(
                                "LanSyncLocator",
                                "辅助子网读取失败 localAddress=$localAddress $diagnosticContext",
                                error
                            )
                        }
                        .getOrThrow()
                }
                inFlight = localAddress to task!!
                newTask = task
            } else if (current.first == localAddress) {
                task = current.second
            }
        }

        // Scheduling happens outside the lock, so a slow or rejecting executor does not block
        // other callers.
        newTask?.let { futureTask ->
            try {
                executor.execute(futureTask)
            } catch (error: Exception) {
                // Cancelling marks the task done, so callers holding it get a
                // CancellationException and the next begin starts afresh.
                futureTask.cancel(false)
                CoreLogger.e(
                    "LanSyncLocator",
                    "辅助子网读取调度失败 localAddress=$localAddress $diagnosticContext",
                    error
                )
            }
        }
        return task
    }

    companion object {
        private val sharedExecutor: ExecutorService =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "lan-subnet-candidates").apply { isDaemon = true }
            }
        internal val shared = LanSubnetProbeLookup()
    }
}
