/*
 * Waits for the startup destination's first frame plus 750 ms, then preloads menu icons and logs
 * the elapsed preload time. Failures other than cancellation are only logged.
 */
package com.selvero.xyxpos.ordersystem

import android.os.SystemClock
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.MenuStaticIconStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * 在启动目的地首帧之后预热点餐页图标；失败只记录日志。
 */
internal suspend fun prewarmMenuIcons(application: PosApplication) {
    try {
        // 先等待启动页后续业务目的地首帧，再延迟一段时间后预热。
        CoreFirstFrameGate.awaitStartupDestinationFrame()
        delay(750)

        // elapsedRealtime is monotonic, so the measured cost ignores wall-clock changes.
        val prewarmStartAt = SystemClock.elapsedRealtime()
        MenuStaticIconStore.preload(application)
        CoreLogger.perf(
            "AppStartupTrace",
            "menu_icon_prewarm finish cost=${SystemClock.elapsedRealtime() - prewarmStartAt}ms",
        )
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not swallowed by the Throwable catch below.
        throw e
    } catch (t: Throwable) {
        CoreLogger.w("AppStartupTrace", "menu icon prewarm failed: ${t.message}")
    }
}
