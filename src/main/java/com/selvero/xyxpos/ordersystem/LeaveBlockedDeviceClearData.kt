/*
 * Optionally clears device data for server deactivation, and fails when that cleanup stays
 * incomplete.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.ordersystem.device.DeviceUnbindCleanupManager
import kotlin.jvm.internal.Ref

internal suspend fun clearDeviceDataForDeactivation(
    clearData: Boolean,
    application: PosApplication,
    expectedGeneration: Long,
    exitGeneration: Ref.LongRef,
) {
    if (!clearData) return
    val result = DeviceUnbindCleanupManager.clearForServerDeactivation(
        application,
        expectedGeneration,
    )
    // Stored before the check, so callers sharing exitGeneration see the new generation even when
    // the check throws IllegalStateException.
    exitGeneration.element = result.generation
    check(result.completed) { "authoritative deactivation cleanup remains incomplete" }
}
