/*
 * Holds display values for one device, using "--" and null flags when unknown.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.device.BackendDeviceType

data class DeviceSummary(
    val type: BackendDeviceType? = null,
    val typeText: String = "--",
    val nameText: String = "--",
    val online: Boolean? = null,
    val isHost: Boolean? = null,
)
