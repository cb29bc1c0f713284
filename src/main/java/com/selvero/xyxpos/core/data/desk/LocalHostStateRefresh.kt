/*
 * Resets the round budget and schedules processing when the local host state is true. Null or
 * false does nothing.
 */
package com.selvero.xyxpos.core.data.desk

internal fun localHostStateRefresh(isLocalHost: Boolean?) {
    if (isLocalHost == true) {
        DeskStatusReportQueue.roundBudget.reset()
        DeskStatusReportQueue.scheduleProcess()
    }
}
