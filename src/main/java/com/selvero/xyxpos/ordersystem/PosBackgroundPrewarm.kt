/*
 * Preloads the POS activity background in a coroutine once startup has drawn its destination
 * frame. Any failure is logged as a warning instead of being thrown, except cancellation.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.base.PosActivityBackground
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

suspend fun CoroutineScope.prewarmPosBackground(application: PosApplication) {
    runCatching {
        // Preload only after the startup destination frame has been drawn.
        CoreFirstFrameGate.awaitStartupDestinationFrame()
        // An extra one-second delay keeps the preload after the first drawn frame, not right on
        // it.
        delay(1_000L)
        PosActivityBackground.preload(application)
    }.onFailure { e ->
        if (e is CancellationException) throw e
        CoreLogger.w("AppStartupTrace", "POS background prewarm failed: ${e.message}")
    }
}
