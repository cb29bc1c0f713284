/*
 * Turns a user confirmation and the expiry of a 30-second countdown into one start action for a
 * secondary's update. permits records a pending identity and runs the countdown, and start moves
 * that identity to authorized and increments revision. clearPending and pauseCountdown drop the
 * waiting state.
 */
package com.selvero.xyxpos.core.update

import android.os.SystemClock
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 把“询问后确认”和“倒计时到期”统一成同一个开始事件。
 */
internal object CoreAppUpdateStartGate {
    private var pending: CoreAppUpdateStartIdentity? = null
    private var authorized: CoreAppUpdateStartIdentity? = null
    private var countdown: Job? = null
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate +
            CoreCoroutineFailures.handler("CoreAppUpdateStart")
    )
    /**
     * Incremented once for each accepted start.
     */
    private val changes = MutableStateFlow(0L)
    val revision: StateFlow<Long> = changes.asStateFlow()

    /** 当前本机允许进入更新检查时返回 true；否则挂起新确认并启动/接管倒计时。 */
    fun permits(identity: CoreAppUpdateStartIdentity): Boolean {
        if (authorized == identity) return true
        // A repeat call for the identity already waiting leaves its countdown running instead of
        // restarting it.
        if (pending == identity) return false
        // A different identity replaces the old pending one and its countdown.
        countdown?.cancel()
        pending = identity
        CoreAppUpdateProgress.setRetryFromMaster { start(identity) }
        // 30 秒倒计时按绝对截止时间计算。
        val deadline = SystemClock.elapsedRealtime() + 30_000L
        val job = scope.launchIsolated {
            while (pending == identity && authorized != identity) {
                val remaining = deadline - SystemClock.elapsedRealtime()
                if (remaining <= 0L) {
                    start(identity)
                    break
                }
                // Seconds are rounded up: 1500 ms left shows 2, and 1 ms left shows 1.
                CoreAppUpdateProgress.countdown(((remaining + 999L) / 1_000L).toInt())
                // Waits at most one second, or only the remainder on the last partial second.
                delay(minOf(remaining, 1_000L))
            }
        }
        countdown = job
        return false
    }

    /** 倒计时到期与用户点击“升级”最终都只进入这里；失效身份不能重新拿到许可。 */
    private fun start(identity: CoreAppUpdateStartIdentity) {
        // A superseded or cleared identity is ignored, so an old retry or countdown cannot grant
        // permission.
        if (pending != identity) return
        authorized = identity
        countdown?.cancel()
        CoreAppUpdateProgress.phase(CoreAppUpdatePhase.CHECKING)
        CoreLogger.i("CoreAppUpdate", "升级按钮或倒计时已接受 identity=$identity")
        changes.value = changes.value + 1
    }

    /** 取消倒计时并清掉等待中和已确认的身份。 */
    fun clearPending() {
        countdown?.cancel()
        pending = null
        authorized = null
    }

    fun pauseCountdown() {
        countdown?.cancel()
        // 已确认的身份保留，只清掉尚未确认的等待。
        if (authorized != pending) pending = null
    }
}
