/*
 * Requests the DMS start in the background after the startup destination's first frame plus 9
 * seconds, and logs any failure except cancellation.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.dms.CoreDmsStartupManager
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun scheduleDmsBackgroundStart(application: PosApplication) {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    delay(9000L)
    // runCatching also traps cancellation, so onFailure rethrows it instead of logging it.
    runCatching {
        CoreDmsStartupManager.requestStart(application)
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        CoreLogger.e("AppStartupTrace", "DMS background start failed", throwable)
    }
}
