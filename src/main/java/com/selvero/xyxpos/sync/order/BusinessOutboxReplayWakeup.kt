/*
 * Ends a replay wait early; the conflated channel holds at most one pending signal.
 */
package com.selvero.xyxpos.sync.order

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/** 合并的唤醒信号；重复 request 不累积信号，也不会阻塞调用方。 */
internal class BusinessOutboxReplayWakeup {
    private val signals = Channel<Unit>(Channel.CONFLATED)

    fun request() {
        // trySend never suspends here, and an unconsumed signal simply stays pending.
        signals.trySend(Unit)
    }

    /** 返回是否由显式唤醒结束等待；超时返回 false。 */
    suspend fun await(delayMillis: Long): Boolean =
        withTimeoutOrNull(delayMillis) {
            // Consumes the pending signal, so the next await waits again.
            signals.receive()
            true
        } ?: false
}
