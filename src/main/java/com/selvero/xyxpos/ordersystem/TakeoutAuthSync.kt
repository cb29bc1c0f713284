/*
 * Single-flag heartbeat queue for takeout authorization sync. The reporter marks a heartbeat
 * pending and asks the dispatcher to flush it right away. The dispatcher atomically takes the flag
 * and logs a flush only when it was set.
 */
package com.selvero.xyxpos.ordersystem

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 外卖授权同步队列：记录是否有尚未送出的心跳。
 */
internal object TakeoutAuthSyncQueueStore {
    private val pendingHeartbeat = AtomicBoolean(false)

    fun hasPendingHeartbeat(): Boolean = pendingHeartbeat.get()

    internal fun markHeartbeatPending() = pendingHeartbeat.set(true)

    /**
     * getAndSet clears the flag in the same atomic step that reads it, so of two concurrent
     * flushes only one sees true.
     */
    internal fun takePendingHeartbeat(): Boolean = pendingHeartbeat.getAndSet(false)
}

/**
 * 外卖授权同步分发：回到前台时送出排队的心跳。
 *
 * 本树中没有外卖授权心跳的后端接口或报文类型，故取出排队的心跳后只记一行日志。
 */
internal object TakeoutAuthSyncDispatcher {
    fun requestFlush() {
        if (TakeoutAuthSyncQueueStore.takePendingHeartbeat()) {
            CoreLogger.i("TakeoutAuthSync", "pending heartbeat flushed")
        }
    }
}

/**
 * 外卖授权心跳：应用回到前台且无排队心跳时补报一次。
 */
internal object TakeoutAuthSyncHeartbeatReporter {
    /**
     * The flag is set and then flushed at once, so after this call it is normally false again.
     */
    fun reportAfterForegroundRecovery(context: Context) {
        TakeoutAuthSyncQueueStore.markHeartbeatPending()
        TakeoutAuthSyncDispatcher.requestFlush()
    }
}
