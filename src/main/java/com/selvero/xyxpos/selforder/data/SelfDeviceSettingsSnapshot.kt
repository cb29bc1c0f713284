/*
 * Immutable bundle of the three self-order device settings, read together.
 */
package com.selvero.xyxpos.selforder.data

data class SelfDeviceSettingsSnapshot(
    val idleTimeoutSeconds: Int,
    val humanSensorEnabled: Boolean,
    val screenWakeEnabled: Boolean
)
