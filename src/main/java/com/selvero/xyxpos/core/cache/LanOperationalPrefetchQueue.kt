/*
 * Runs the supplied refresh one call at a time on a single coroutine worker, keeping only the
 * newest requested token. request records the token and starts a worker only when none is active.
 * The worker takes and clears the pending token under the shared lock, refreshes outside it, and
 * exits once nothing is pending. reset drops the pending token and cancels the worker.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job

/**
 * 串行执行 LAN 预取补刷，并只保留最新的待处理 token。
 *
 * 同一时间最多只有一个 worker；worker 运行期间的新请求只覆盖 pending token。
 */
internal class LanOperationalPrefetchQueue(
    private val scope: CoroutineScope,
    private val refresh: suspend (ShopDataScopeToken) -> Unit
) {
    private val lock = Any()
    private var pending: ShopDataScopeToken? = null
    private var worker: Job? = null
    fun request(token: ShopDataScopeToken) {
        synchronized(lock) {
            pending = token
            // An active worker reads pending again after its current refresh, so it will pick up
            // the overwritten token and no second job is needed.
            if (worker?.isActive == true) return
            lateinit var launchedWorker: Job
            // The job starts lazily so that worker already holds it before the body first compares
            // worker against launchedWorker.
            launchedWorker = scope.launchIsolated(start = CoroutineStart.LAZY) {
                try {
                    while (true) {
                        val targetToken = synchronized(lock) {
                            val current = worker
                            // After reset or a replacement worker, this job is stale and exits
                            // without touching the shared state.
                            if (current !== launchedWorker) return@launchIsolated
                            val nextToken = pending
                            pending = null
                            if (nextToken == null) {
                                worker = null
                                return@launchIsolated
                            }
                            nextToken
                        }
                        // Refresh runs outside the lock, so requests can keep arriving; tokens A,
                        // B and C requested during one refresh leave only C for the next one.
                        refresh(targetToken)
                    }
                } finally {
                    // On cancellation or a refresh exception, worker is cleared only if it is
                    // still this job, so a newer worker is never wiped.
                    synchronized(lock) {
                        if (worker === launchedWorker) {
                            worker = null
                        }
                    }
                }
            }
            worker = launchedWorker
            launchedWorker.start()
        }
    }

    fun reset() {
        synchronized(lock) {
            pending = null
            worker?.cancel()
            worker = null
        }
    }
}
