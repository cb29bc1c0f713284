/*
 * Keeps one failure record per device serial and, on each failure, checks whether it matches the
 * stored record by context and printed stack trace. A match only bumps the counter and may emit a
 * summary, while a mismatch closes the old record with a summary and starts a new one. finish,
 * retainOnly and clear remove records and summarise them. Every method is synchronized on the
 * instance.
 */
package com.selvero.xyxpos.sync.core

import java.io.PrintWriter
import java.io.StringWriter

/** Logs the first presence failure of a device in full and summarises identical repeats at most once per interval. */
internal class DevicePresenceFailureLog(
    private val clock: () -> Long,
    private val full: (String, Throwable) -> Unit,
    private val summary: (String) -> Unit,
    private val intervalMillis: Long = 5 * 60 * 1_000L
) {
    /**
     * Keyed by device serial, with at most one record per device.
     */
    private val states = LinkedHashMap<String, FailureState>()

    @Synchronized
    fun failed(sn: String, context: String, failure: Throwable) {
        val now = clock()
        val trace = StringWriter().also { failure.printStackTrace(PrintWriter(it)) }.toString()
        val state = states[sn]
        // The whole printed trace is compared, so a different message or call path counts as a
        // changed failure.
        if (state?.context == context && state.trace == trace) {
            state.count += 1L
            // The now < lastReport case handles a clock that went backwards. With the default
            // 300000 ms, lastReport 1000 and now 250000 stays silent, while now 301000 reports.
            if (now < state.lastReport || now - state.lastReport >= intervalMillis) {
                summary(state.describe("持续失败", now))
                state.lastReport = now
            }
            return
        }
        // The replacement record resets count to 1 and firstFailure to now.
        state?.let { summary(it.describe("故障变化", now)) }
        states[sn] = FailureState(context, trace, failure.toString(), now, now)
        full("设备连通探测失败 $context；相同故障每5分钟汇总，变化或恢复立即记录", failure)
    }

    @Synchronized
    fun finish(sn: String, reason: String) {
        states.remove(sn)?.let { summary(it.describe(reason, clock())) }
    }

    /** Drops (with a closing summary, like finish) the state of every device not in [sns]. */
    @Synchronized
    fun retainOnly(sns: Set<String>) {
        val now = clock()
        states.keys.filterNot(sns::contains).forEach { sn ->
            states.remove(sn)?.let { summary(it.describe("离开探测范围", now)) }
        }
    }

    @Synchronized
    fun clear() {
        val now = clock()
        states.values.forEach { summary(it.describe("探测管理器结束", now)) }
        states.clear()
    }

    private data class FailureState(
        val context: String,
        val trace: String,
        val cause: String,
        val firstFailure: Long,
        var lastReport: Long,
        var count: Long = 1L
    ) {
        /**
         * The duration is clamped to zero if the clock went backwards.
         */
        fun describe(reason: String, now: Long) =
            "设备连通探测$reason $context failures=$count durationMs=${(now - firstFailure).coerceAtLeast(0L)} " +
                "cause=$cause；完整相同异常见本轮首次失败"
    }
}
