/*
 * Immutable snapshot of battery level percent, charging flag and presence.
 */
package com.selvero.xyxpos.core.ui.battery

data class CoreBatteryState(
    val level: Int = 0,
    val charging: Boolean = false,
    val present: Boolean = true
)
