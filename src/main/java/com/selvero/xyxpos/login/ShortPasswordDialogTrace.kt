/*
 * Measures how long the short-password dialog takes from the tap to its first frame, and writes
 * the result to the performance log.
 */
package com.selvero.xyxpos.login

import android.os.SystemClock
import androidx.compose.runtime.withFrameNanos
import com.selvero.xyxpos.core.log.CoreLogger

/**
 * 作用：记录短密码验证弹窗从点击到首帧可交互的耗时。
 * 输入：密码弹窗显示状态、点击耗时基准读取回调。
 * 输出：无直接返回值，通过性能日志输出交互耗时。
 * 主要逻辑：等待一帧渲染后输出 LoginTrace 日志。
 */
internal suspend fun logShortPasswordDialogInteractive(
    showPasswordDialog: Boolean,
    passwordDialogRequestElapsedMillis: () -> Long
) {
    // Skips when the dialog is hidden or no request time has been recorded, meaning zero or
    // negative.
    if (!showPasswordDialog || passwordDialogRequestElapsedMillis() <= 0L) return
    withFrameNanos { }
    // 等待一帧后重新读取基准时间
    val cost = SystemClock.elapsedRealtime() - passwordDialogRequestElapsedMillis()
    // For example, a request at 10000 ms and a frame finishing at 10120 ms logs cost=120ms.
    CoreLogger.perf("LoginTrace", "short_password_dialog interactive cost=${cost}ms")
}
