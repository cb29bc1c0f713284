/*
 * Registers USB printers and the built-in receipt printer in the background. This runs after the
 * startup destination's first frame, a 7 second delay and database initialization, and it logs any
 * failure other than cancellation.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.builtin.BuiltInPrinterAutoRegistrar
import com.selvero.xyxpos.core.print.usb.UsbPrinterAutoRegistrar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun schedulePrinterAutoRegistrars(application: PosApplication) {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    delay(7000L)
    runCatching {
        // A throw at any step here skips the later steps; for example, a failing USB start means
        // the built-in printer is never registered.
        CoreDatabaseManager.awaitInitialized()
        UsbPrinterAutoRegistrar.start(application)
        BuiltInPrinterAutoRegistrar.registerReceiptPrinterIfAvailable()
    }.onFailure { throwable ->
        // Cancellation must propagate instead of being logged as a failure
        if (throwable is CancellationException) throw throwable
        CoreLogger.e("AppStartupTrace", "printer auto registrar failed", throwable)
    }
}
