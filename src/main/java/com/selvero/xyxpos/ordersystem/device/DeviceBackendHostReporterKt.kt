/*
 * Decides the host flag reported to the backend and runs one bounded report round that pauses only
 * after retryable failures.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.realdata.BackendPushFailurePolicy
import com.selvero.xyxpos.sync.model.SyncDeviceType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * 将本机实际端侧类型正式翻译成后端房间语义。
 */
fun resolveBackendHostValue(
    deviceType: SyncDeviceType?,
    isHost: Boolean?,
): Boolean? {
    // Only a confirmed POS host yields true; everything else yields null, never false.
    return if (deviceType == SyncDeviceType.POS && isHost == true) true else null
}

/**
 * Pauses follow failures 1, 2 and 3; the fourth failure gets null, ending the round.
 */
internal fun backendHostReportRetryDelayMillis(failedAttempt: Int): Long? = when (failedAttempt) {
    1 -> 200L
    2 -> 600L
    3 -> 1_200L
    else -> null
}

/**
 * 设备状态上报专用的有界补偿链。
 *
 * 该调度必须在失败返回后 sleep，绝不能先 sleep 再执行 attempt：
 * 否则最后一次失败也会白白追加一轮 delay。
 */
internal suspend fun runBackendHostReportRound(
    report: suspend () -> Unit,
    failed: (Exception) -> Unit,
    pause: suspend (Long) -> Unit = ::delay,
) {
    var failedAttempt = 0
    while (true) {
        try {
            report()
            return
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed(error)
            if (!BackendPushFailurePolicy.shouldRetry(error)) return
            failedAttempt += 1
            // At most four report calls happen per round, with 2000 ms of pauses in total.
            val delayMillis = backendHostReportRetryDelayMillis(failedAttempt) ?: return
            pause(delayMillis)
        }
    }
}
