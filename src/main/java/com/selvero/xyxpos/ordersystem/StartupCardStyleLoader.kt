/*
 * Loads the menu card style store only after the startup destination's first frame is drawn, and
 * errors propagate to the caller.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyleStore

internal suspend fun loadStartupCardStyle(application: PosApplication) {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    AppMenuCardStyleStore.load(application)
}
