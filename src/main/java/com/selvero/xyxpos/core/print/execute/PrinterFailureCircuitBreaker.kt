/*
 * Tracks the last connection failure per printer device id so that repeated attempts are skipped
 * quickly. recordFailure stores a failure with a retry time based on the connection kind.
 * requireAvailable throws while that time is still ahead, or at any time when no retry time is
 * set, and clears the entry once the time has passed. reset and resetAll clear entries early.
 */
package com.selvero.xyxpos.core.print.execute

import android.os.SystemClock
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import java.net.ConnectException
import java.util.concurrent.ConcurrentHashMap

internal object PrinterFailureCircuitBreaker {
    private const val NETWORK_RETRY_DELAY_MILLIS = 10_000L
    private const val HARDWARE_RETRY_DELAY_MILLIS = 3_000L

    private val failureStates = ConcurrentHashMap<Long, PrinterFailureState>()

    fun requireAvailable(device: PrinterDeviceConfig) {
        val state = failureStates[device.id] ?: return
        val retryAt = state.retryAtElapsedMillis
        // No retry time means a refused connection, which blocks until reset or resetAll.
        if (retryAt == null) {
            throw PrinterCircuitOpenException(
                CoreDatabaseManager.applicationContext.getString(R.string.core_printer_offline_skipped),
                state.failure,
            )
        }
        val remainingMillis = retryAt - SystemClock.elapsedRealtime()
        if (remainingMillis > 0L) {
            // Rounds up so the message never says 0 seconds: 1500 ms left shows 2.
            val seconds = (remainingMillis + 999L) / 1_000L
            throw PrinterCircuitOpenException(
                "打印机暂不可用，已跳过重复连接：${state.reason}，${seconds} 秒后可重试",
            )
        }
        // The delay has passed, so the entry is dropped and the caller may try again.
        failureStates.remove(device.id)
    }

    fun recordFailure(device: PrinterDeviceConfig, throwable: Throwable) {
        val reason = throwable.message.orEmpty().ifBlank { "打印连接失败" }
        val retryDelayMillis = device.connection.retryDelayMillis()
        failureStates[device.id] = PrinterFailureState(
            reason = reason,
            // A refused connection keeps the circuit open until reset; other failures retry after a delay.
            retryAtElapsedMillis = generateSequence(throwable) { it.cause }
                .takeIf { sequence -> sequence.none { it is ConnectException } }
                ?.let { SystemClock.elapsedRealtime() + retryDelayMillis },
            failure = throwable,
        )
    }

    fun reset(deviceId: Long) {
        failureStates.remove(deviceId)
    }

    fun resetAll() {
        failureStates.clear()
    }

    /**
     * Tcp and Bluetooth wait 10 s; other connection kinds wait 3 s.
     */
    private fun PrinterConnectionConfig.retryDelayMillis(): Long {
        return when (this) {
            PrinterConnectionConfig.BuiltIn,
            is PrinterConnectionConfig.Serial,
            is PrinterConnectionConfig.Usb,
            is PrinterConnectionConfig.Unknown -> HARDWARE_RETRY_DELAY_MILLIS
            is PrinterConnectionConfig.Tcp,
            is PrinterConnectionConfig.Bluetooth -> NETWORK_RETRY_DELAY_MILLIS
        }
    }
}
