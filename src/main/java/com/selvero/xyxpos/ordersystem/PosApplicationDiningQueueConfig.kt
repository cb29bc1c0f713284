/*
 * Waits for the startup destination frame to be drawn, then starts observing committed dining
 * queue configuration.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager

internal suspend fun PosApplication.observeDiningQueueConfig() {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    DiningQueueConfigManager.observeCommitted()
}
