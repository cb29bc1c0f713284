/*
 * Lets one caller run a suspend initializer while concurrent callers wait for its outcome. After a
 * success every call returns true at once. After a failure the next call starts a new attempt.
 */
package com.selvero.xyxpos.core.data.order

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred

/**
 * 串行保护启动初始化，失败后允许后续调用重试。
 */
internal class OrderReportStartup {
    private val lock = Any()
    private var ready = false
    /**
     * Holds the attempt in progress; it is non-null only while an owner runs initialize.
     */
    private var running: CompletableDeferred<Boolean>? = null

    /**
     * 并发调用复用同一次启动任务；初始化失败时回调 onFailure 并返回 false。
     */
    suspend fun ensure(
        onFailure: (Throwable) -> Unit,
        initialize: suspend () -> Unit,
    ): Boolean {
        val currentDeferred: CompletableDeferred<Boolean>
        val owner: Boolean
        synchronized(lock) {
            if (ready) return true
            val existing = running
            if (existing != null) {
                currentDeferred = existing
                owner = false
            } else {
                currentDeferred = CompletableDeferred()
                running = currentDeferred
                owner = true
            }
        }
        // Waiters only receive the owner's true or false; their own onFailure is never called.
        if (!owner) return currentDeferred.await()

        var success = false
        return try {
            initialize()
            success = true
            true
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            onFailure(cause)
            false
        } finally {
            synchronized(lock) {
                ready = success
                // The identity check clears only this attempt's deferred.
                if (running === currentDeferred) running = null
                currentDeferred.complete(success)
            }
        }
    }
}
