/*
 * Throttles repeated log output per key. Each record call stamps the key's latest failure time and
 * returns a permit only when that key has not logged within the last interval, reporting how many
 * calls were suppressed since then. All state lives in one insertion-ordered map guarded by a
 * single lock. Every record call first drops keys whose last failure is two or more intervals old,
 * and clear discards every key.
 */
package com.selvero.xyxpos.sync.core

internal class SyncLogRateLimiter(
    private val intervalMillis: Long,
    private val clockMillis: () -> Long = System::currentTimeMillis
) {
    init {
        require(intervalMillis > 0L) { "日志限频窗口必须大于 0ms" }
    }

    private val lock = Any()
    private val states = linkedMapOf<String, LogState>()

    fun record(key: String): LogPermit? {
        // The clock is read before taking the lock, so a thread that waits on the lock applies a
        // slightly older time.
        val nowMillis = clockMillis()
        synchronized(lock) {
            pruneExpiredStates(nowMillis)
            val state = states.getOrPut(key) {
                // Long.MIN_VALUE marks a key that has never logged, so the first call for a key
                // always gets a permit.
                LogState(
                    lastLoggedAtMillis = Long.MIN_VALUE,
                    lastFailureAtMillis = nowMillis
                )
            }
            state.lastFailureAtMillis = nowMillis
            // Example with a 1000ms interval: after a log at 0, calls at 300 and 700 return null
            // and bring the count to 2. The call at 1000 returns a permit with suppressedCount 2
            // and resets the count.
            if (!hasReachedNextWindow(nowMillis, state.lastLoggedAtMillis)) {
                state.suppressedCount++
                return null
            }

            val permit = LogPermit(suppressedCount = state.suppressedCount)
            state.lastLoggedAtMillis = nowMillis
            state.suppressedCount = 0
            return permit
        }
    }

    fun clear() {
        synchronized(lock) {
            states.clear()
        }
    }

    // 按连续失败的固定窗口输出。
    private fun hasReachedNextWindow(nowMillis: Long, lastLoggedAtMillis: Long): Boolean {
        return lastLoggedAtMillis == Long.MIN_VALUE ||
            elapsedMillis(nowMillis, lastLoggedAtMillis) >= intervalMillis
    }

    // 超出两个窗口仍没有新失败的状态会被回收，避免残留状态无限增长。
    private fun pruneExpiredStates(nowMillis: Long) {
        states.entries.removeAll { (_, state) ->
            elapsedMillis(nowMillis, state.lastFailureAtMillis) >= intervalMillis * STATE_RETAIN_WINDOWS
        }
    }

    private fun elapsedMillis(nowMillis: Long, previousMillis: Long): Long {
        if (nowMillis < previousMillis) {
            return Long.MAX_VALUE // 系统时间发生变化时选择输出，再从新窗口开始统计。
        }
        return nowMillis - previousMillis
    }

    private data class LogState(
        var lastLoggedAtMillis: Long,
        var lastFailureAtMillis: Long,
        var suppressedCount: Int = 0
    )

    data class LogPermit(
        val suppressedCount: Int
    )

    private companion object {
        // 状态多保留一个窗口，抖动日志仍可在限频窗口中合并统计。
        const val STATE_RETAIN_WINDOWS = 2L
    }
}
