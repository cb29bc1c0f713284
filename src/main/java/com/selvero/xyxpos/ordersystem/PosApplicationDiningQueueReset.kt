/*
 * Waits for the startup destination frame, then starts the dining queue reset worker's observation
 * with this application.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.diningqueue.DiningQueueResetWorker

internal suspend fun PosApplication.observeDiningQueueReset() {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    DiningQueueResetWorker.observe(this)
}
