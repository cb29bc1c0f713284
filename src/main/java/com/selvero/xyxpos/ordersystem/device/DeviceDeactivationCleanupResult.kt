/*
 * Holds a deactivation cleanup outcome: a completion flag and a binding generation.
 */
package com.selvero.xyxpos.ordersystem.device

data class DeviceDeactivationCleanupResult(
    val completed: Boolean,
    val generation: Long
)
