/*
 * Runs at most one background read of stored discovery addresses per instance. Each address is
 * resolved through resolveKnownLanDiscoveryAddress, nulls are dropped, and results with the same
 * host address are merged. begin reuses the running task for an equal shop, sn and address,
 * returns null for any other source while that task runs, and otherwise schedules a new task.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import java.net.InetAddress
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class LanKnownAddressLookup(
    private val readAddresses: () -> List<String>,
    private val executor: Executor = readers,
) {
    private data class Source(
        val shopId: Long?,
        val sn: String,
        val address: String,
    )

    private val admission = Any()
    /**
     * Guarded by admission and replaced only once its task is done; a failed or cancelled task
     * also counts as done.
     */
    private var inFlight: Pair<Source, FutureTask<List<InetAddress>>>? = null

    fun begin(
        profile: SyncDeviceProfile,
        location: SyncDeviceLocation,
        diagnosticContext: String,
    ): Future<List<InetAddress>>? {
        val next = Source(
            shopId = profile.shopId,
            sn = profile.sn,
            address = location.address,
        )
        val task: FutureTask<List<InetAddress>>
        synchronized(admission) {
            val current = inFlight
            if (current != null && !current.second.isDone) {
                // 同一来源复用进行中的任务；其他来源在此期间不启动新任务。
                return current.second.takeIf { current.first == next }
            }
            // Read failures are logged and rethrown, so Future.get reports them as
            // ExecutionException.
            task = FutureTask {
                try {
                    readAddresses()
                        .mapNotNull { resolveKnownLanDiscoveryAddress(it)?.let(InetAddress::getByName) }
                        .distinctBy { it.hostAddress }
                } catch (exception: Exception) {
                    logSyncFailure(
                        "LanSyncLocator",
                        "历史探测地址读取失败 source=$next",
                        diagnosticContext,
                        exception,
                    )
                    throw exception
                }
            }
            inFlight = next to task
        }
        // Scheduling happens outside the lock. The shared default pool rejects work once all four
        // threads are busy. Cancelling the task marks it done, so the next begin call can start
        // over, while this caller gets a future whose get throws CancellationException.
        try {
            executor.execute(task)
        } catch (exception: Exception) {
            task.cancel(false)
            logSyncFailure(
                "LanSyncLocator",
                "历史探测地址调度失败 source=$next",
                diagnosticContext,
                exception,
            )
        }
        return task
    }

    /**
     * A single pool shared by every instance; with a core size of 0, idle threads exit after 30
     * seconds.
     */
    private companion object {
        // 读取历史地址用的守护线程池，最多 4 个线程，不排队。
        val readers = ThreadPoolExecutor(
            0,
            4,
            30L,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            ThreadFactory { runnable ->
                Thread(runnable, "lan-known-addresses").apply { isDaemon = true }
            },
        )
    }
}
