/*
 * Builds the device snapshot for the self-setting screen from three sources of falling trust: the
 * locally cached serial, a raw server record, and runtime values. The raw record is accepted only
 * when its serial, device id, binding state, pending flag and shop all agree with the current
 * identity. Runtime fields also need runtimeIdentityTrusted. Values that fail these gates become
 * null or empty.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.device.BackendDeviceType

internal fun resolveSelfSettingDeviceSnapshot(
    rawDisplayName: String?,
    rawDeviceId: Long?,
    rawSerialNumber: String?,
    cachedSerialNumber: String?,
    localAssignedDeviceType: String?,
    rawBound: Boolean?,
    rawIsLocallyPending: Boolean?,
    rawShopId: Long?,
    currentShopId: Long?,
    runtimeIdentityTrusted: Boolean,
    runtimeDisplayName: String?,
    runtimeDeviceType: String?,
    runtimeOnline: Boolean?,
    runtimeHost: Boolean?
): SelfSettingDeviceSnapshot {
    val rawSerial = rawSerialNumber.orEmpty().trim()
    val cachedSerial = cachedSerialNumber.orEmpty().trim()
    // Both serials are trimmed first, so " A1 " matches "A1". A blank serial on either side never
    // matches.
    val rawSerialMatchesCurrentIdentity = rawSerial.isNotBlank() &&
        cachedSerial.isNotBlank() &&
        rawSerial == cachedSerial
    // Non-positive shop ids count as absent, so two zero ids are never treated as the same shop.
    val normalizedRawShopId = rawShopId?.takeIf { it > 0L }
    val normalizedCurrentShopId = currentShopId?.takeIf { it > 0L }
    val rawBelongsToCurrentShop = normalizedRawShopId != null &&
        normalizedCurrentShopId != null &&
        normalizedRawShopId == normalizedCurrentShopId
    val rawSnapshotAccepted = rawSerialMatchesCurrentIdentity &&
        rawDeviceId?.takeIf { it > 0L } != null &&
        rawBound == true &&
        rawIsLocallyPending == false &&
        rawBelongsToCurrentShop

    // The cached serial wins. The raw serial fills in only for an accepted record. For example,
    // cached blank with raw "A1" rejected gives "", shown later as "--".
    val stableSerialNumber = cachedSerial.ifBlank { rawSerial.takeIf { rawSnapshotAccepted }.orEmpty() }

    val stableDeviceType = BackendDeviceType.fromValue(localAssignedDeviceType)
        ?.takeIf { rawSnapshotAccepted }
    val runtimeTrustedForCurrentDevice = rawSnapshotAccepted && runtimeIdentityTrusted

    // The display name and device type prefer runtime values, then fall back to the accepted raw
    // or stable values.
    return SelfSettingDeviceSnapshot(
        displayName = runtimeDisplayName.orEmpty().trim().takeIf { runtimeTrustedForCurrentDevice }.orEmpty()
            .ifBlank { rawDisplayName.orEmpty().trim().takeIf { rawSnapshotAccepted }.orEmpty() },
        serialNumber = stableSerialNumber.ifBlank { "--" },
        deviceType = BackendDeviceType.fromValue(runtimeDeviceType)
            ?.takeIf { runtimeTrustedForCurrentDevice }
            ?: stableDeviceType,
        bound = rawBound?.takeIf { rawSnapshotAccepted },
        online = runtimeOnline?.takeIf { runtimeTrustedForCurrentDevice },
        isHost = runtimeHost?.takeIf { runtimeTrustedForCurrentDevice },
        bindingIdentityTrusted = rawSnapshotAccepted
    )
}
