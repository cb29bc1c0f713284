/*
 * Deduplicates concurrent executions by key through a map of FutureTasks. The first caller runs
 * the work on its own thread, and later callers wait on that same task.
 */
package com.selvero.xyxpos.core.data.order

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

/**
 * 按 key 合并进程内的并发提交：同一 key 已有执行中的任务时不再重复提交，
 * 而是在不持有计划锁的情况下等待该任务结束并传播其异常。
 */
internal class OfflineRequestExecution<K : Any> {
    private val running = ConcurrentHashMap<K, FutureTask<Unit>>()

    fun execute(key: K, awaitWithoutPlanLock: (() -> Unit) -> Unit, submit: () -> Unit) {
        val task = FutureTask(Callable { submit() })
        // putIfAbsent is atomic, so only one caller per key installs its task, and the others
        // receive the running one.
        val existing = running.putIfAbsent(key, task)
        if (existing != null) {
            awaitWithoutPlanLock {
                completed(existing)
            }
            return
        }
        try {
            task.run()
            completed(task)
        } finally {
            // Removal follows completion, so a later call with the same key runs submit again
            // rather than reusing the result.
            running.remove(key, task)
        }
    }

    private fun completed(task: FutureTask<Unit>) {
        try {
            task.get()
        } catch (failure: ExecutionException) {
            // Unwraps ExecutionException so the runner and every waiter see the exception thrown
            // by submit.
            throw requireNotNull(failure.cause)
        }
    }
}
