/*
 * Keeps one current Run per task and coalesces repeat recovery requests into it, with all shared
 * state guarded by one lock. request either updates the live Run for the same identity or cancels
 * the old job and launches a new lazy one. The job loops up to MAX_ROUNDS times. Each round takes
 * the latest validateOrigin and action under the lock and clears requested. After each round the
 * job checks under the lock whether it is still the current run and was asked again. running is
 * cleared either by the loop or by the completion handler.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.coroutine.launchIsolated
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

/**
 * 合并同类同步恢复请求：同身份并发请求不启动第二个协程；同身份运行中的再次请求只更新
 * 单槽状态，最多再向后执行两轮。不同身份请求取消旧协程，并由当前协程处理一个正式请求；
 * 请求自身失败会转交 failed。validateOrigin 总在各身份状态槽改变前执行。
 */
internal class CoalescingRecoveryTask(
    private val scope: CoroutineScope,
    private val failed: (Exception) -> Unit,
    private val exhausted: () -> Unit
) {
    private class Run(
        val identity: Any,
        initialValidateOrigin: () -> Unit,
        initialAction: suspend () -> Unit
    ) {
        lateinit var job: Job
        var validateOrigin = initialValidateOrigin
        var action = initialAction
        /**
         * Starts true because creating the Run is itself a request; each round clears it, and a
         * later same-identity request sets it again.
         */
        var requested = true
    }

    private val lock = Any()
    private var running: Run? = null

    fun request(identity: Any, validateOrigin: () -> Unit = {}, action: suspend () -> Unit) {
        synchronized(lock) {
            if (!scope.isActive) return
            validateOrigin()
            val currentRun = running
            // Only an active job with an equal identity is reused; a finished or cancelled job
            // falls through to a fresh launch.
            if (currentRun?.identity == identity && currentRun.job.isActive) {
                currentRun.validateOrigin = validateOrigin
                currentRun.action = action
                currentRun.requested = true
                return
            }
            currentRun?.job?.cancel()
            val run = Run(
                identity = identity,
                initialValidateOrigin = validateOrigin,
                initialAction = action
            )
            // Started lazily so running is assigned and the completion handler is registered
            // before the body can begin.
            run.job = scope.launchIsolated(start = CoroutineStart.LAZY) {
                repeat(MAX_ROUNDS) { actionIndex ->
                    val (freshValidateOrigin, freshAction) = synchronized(lock) {
                        run.requested = false
                        run.validateOrigin to run.action
                    }
                    try {
                        freshValidateOrigin()
                        freshAction()
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        failed(exception)
                    }

                    val shouldContinue = synchronized(lock) {
                        // A newer run has replaced this one, so stop without clearing running,
                        // which now belongs to that run.
                        if (running !== run) {
                            false
                        } else if (run.requested && actionIndex != MAX_ROUNDS - 1) {
                            true
                        } else {
                            running = null
                            false
                        }
                    }
                    if (!shouldContinue) {
                        if (actionIndex == MAX_ROUNDS - 1 && run.requested) {
                            exhausted()
                        }
                        return@launchIsolated
                    }
                }
            }
            running = run
            // The identity check keeps a superseded job that completes late from clearing the
            // newer run.
            run.job.invokeOnCompletion {
                synchronized(lock) {
                    if (running === run) {
                        running = null
                    }
                }
            }
            run.job.start()
        }
    }

    private companion object {
        const val MAX_ROUNDS = 3
    }
}
