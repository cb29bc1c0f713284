/*
 * Schedules queue processing only when availability is AVAILABLE. Any other value does nothing.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.network.CoreApiAvailability

internal fun apiAvailabilityRefresh(
    availability: CoreApiAvailability,
) {
    if (availability == CoreApiAvailability.AVAILABLE) {
        DeskStatusReportQueue.scheduleProcess()
    }
}
