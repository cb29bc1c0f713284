/*
 * Waits for the startup destination's first frame, then reloads pending tasks before scheduling
 * processing so that run sees them.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.app.CoreFirstFrameGate

internal suspend fun startupRefresh() {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    DeskStatusReportQueue.refreshPendingTasks()
    DeskStatusReportQueue.scheduleProcess()
}
