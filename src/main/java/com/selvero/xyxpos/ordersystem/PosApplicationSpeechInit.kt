/*
 * Initializes the speech manager in the background once the startup destination has shown its
 * first frame and 8 more seconds have passed, and logs failures other than cancellation.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun scheduleSpeechInit(application: PosApplication) {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    // The delay sits outside runCatching, so a cancellation during the wait propagates directly.
    delay(8000L)
    runCatching {
        AruzeSpeechManager.init(application)
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        CoreLogger.e("AppStartupTrace", "speech background init failed", throwable)
    }
}
