/*
 * Picks the name to show for a device. It tries the configured name, then the reported name, then
 * the default name for the local device only, then the unnamed-device resource, trimming each
 * candidate before the blank check.
 */
package com.selvero.xyxpos.core.device

import android.content.Context
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils

fun resolveDeviceDisplayName(
    context: Context,
    configuredName: String?,
    reportedName: String? = null,
    isLocal: Boolean = false,
    localDeviceName: String = DeviceIdentifierUtils.defaultDeviceDisplayName()
): String {
    val confirmedName = configuredName.orEmpty().trim()
    val latestName = reportedName.orEmpty().trim()
    return confirmedName.ifBlank { latestName }
        .ifBlank { if (isLocal) localDeviceName.trim() else "" }
        .ifBlank { context.getString(R.string.core_ui_unnamed_device) }
}
