/*
 * Lets ordinary operations overlap while a reset runs alone, and a pending reset holds back newly
 * arriving operations. The counters and the flag are guarded by one monitor. All waiters await the
 * current CompletableDeferred; each leaver swaps in a fresh one and completes the old one, so
 * every waiter wakes and rechecks its condition.
 */
package com.selvero.xyxpos.core.util

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive

/** 协作式读写门：普通操作可并发；重置独占，等待中的重置阻止新的普通操作。 */
class SuspendResetGate {
    private var activeOperations = 0
    /**
     * Counts resets from entry until admission; any nonzero value keeps new operations out.
     */
    private var waitingResets = 0
    private var resetting = false
    private val monitor = Any()
    private var changed = CompletableDeferred<Unit>()

    suspend fun <T> operation(block: suspend () -> T): T {
        var admitted = false
        try {
            while (!admitted) {
                var wait: CompletableDeferred<Unit>? = null
                synchronized(monitor) {
                    if (resetting || waitingResets > 0) {
                        wait = changed
                    } else {
                        activeOperations++
                        admitted = true
                    }
                }
                // Awaited outside the monitor, and the loop then rechecks, because another caller
                // may have been admitted first.
                wait?.await()
            }
            // 准入后先检查取消，再执行操作。
            coroutineContext.ensureActive()
            return block()
        } finally {
            if (admitted) {
                val signal = synchronized(monitor) {
                    activeOperations--
                    nextSignal()
                }
                signal.complete(Unit)
            }
        }
    }

    suspend fun <T> reset(block: suspend () -> T): T {
        var admitted = false
        // Registered before the wait loop, so operations arriving meanwhile queue behind this
        // reset.
        synchronized(monitor) { waitingResets++ }
        try {
            while (!admitted) {
                var wait: CompletableDeferred<Unit>? = null
                synchronized(monitor) {
                    if (resetting || activeOperations > 0) {
                        wait = changed
                    } else {
                        waitingResets--
                        resetting = true
                        admitted = true
                    }
                }
                wait?.await()
            }
            // 准入后先检查取消，再执行重置。
            coroutineContext.ensureActive()
            return block()
        } finally {
            val signal = synchronized(monitor) {
                // A reset that was never admitted, for example one cancelled while waiting,
                // withdraws its waiting count instead.
                if (admitted) resetting = false else waitingResets--
                nextSignal()
            }
            signal.complete(Unit)
        }
    }

    // 先换上下一轮信号再返回旧信号，由调用方在锁外完成旧信号以唤醒等待者。
    private fun nextSignal(): CompletableDeferred<Unit> =
        changed.also {
            changed = CompletableDeferred()
        }
}
