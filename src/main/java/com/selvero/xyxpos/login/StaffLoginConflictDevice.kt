/*
 * Describes one device in a staff login conflict; a blank device name shows a default display
 * name.
 */
package com.selvero.xyxpos.login

import com.selvero.xyxpos.core.util.DeviceIdentifierUtils

data class StaffLoginConflictDevice(
    val sn: String,
    val deviceName: String,
    val sessionId: String
) {
    val displayName: String
        get() = deviceName.ifBlank { DeviceIdentifierUtils.defaultDeviceDisplayName() }
}
