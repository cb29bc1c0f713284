/*
 * Schedules a backend host report for the application, tagged local_role_changed.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.ordersystem.device.DeviceBackendHostReporter

internal fun scheduleLocalRoleChangedReport(application: PosApplication) {
    DeviceBackendHostReporter.schedule(application, "local_role_changed")
}
