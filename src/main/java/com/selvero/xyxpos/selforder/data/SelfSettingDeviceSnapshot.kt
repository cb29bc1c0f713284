/*
 * Holds the resolved device values that readSnapshot maps to UI state; a null deviceType or isHost
 * is shown as not configured.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.device.BackendDeviceType

data class SelfSettingDeviceSnapshot(
    val displayName: String,
    val serialNumber: String,
    val deviceType: BackendDeviceType?,
    val bound: Boolean?,
    val online: Boolean?,
    val isHost: Boolean?,
    val bindingIdentityTrusted: Boolean
)
