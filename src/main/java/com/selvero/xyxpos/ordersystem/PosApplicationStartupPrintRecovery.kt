/*
 * Resumes queued background print tasks once the startup frame is drawn, six seconds have passed
 * and the device assignment is committed. Failures are logged rather than propagated.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.service.CorePrintBackgroundService
import com.selvero.xyxpos.ordersystem.device.awaitCommittedDeviceAssignment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * 启动态订单系统的后台打印恢复承载。
 *
 * 该文件只保留打印队列调度和失败日志写入。
 */
internal suspend fun PosApplication.recoverBackgroundPrintQueue() {
    // 🔥 等待首页真正绘制完成，再延后调打印后台。
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    delay(6000L)

    // 🔥 设备分配提交后才恢复打印队列。
    awaitCommittedDeviceAssignment(this)

    // runCatching is an ordinary inline function, so this is still the PosApplication receiver.
    runCatching {
        CorePrintBackgroundService.resumeQueuedTasks(this)
    }.onFailure { error ->
        // 协程取消必须继续向上传递，不能当作恢复失败吞掉。
        if (error is CancellationException) throw error
        // Logged under the AppStartupTrace tag, then swallowed so the caller's coroutine continues
        // normally.
        CoreLogger.e(
            "AppStartupTrace",
            "background print queue recovery failed",
            error,
        )
    }
}
