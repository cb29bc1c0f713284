@file:JvmName("SyncDeviceProfileCallForms")

package com.selvero.xyxpos.sync.model

/*
 * The same profile rules in the other call form the merged pieces use (receiver vs. argument).
 * Each one delegates to the rule it names in SyncDeviceProfileKt / SyncAppVersionPolicy /
 * SyncDeviceTypeKt, so the rule itself lives in one place.
 */

fun canReceiveBusinessMessages(profile: SyncDeviceProfile): Boolean =
    profile.canReceiveBusinessMessages()

fun hasSameAppVersion(local: SyncDeviceProfile, remote: SyncDeviceProfile): Boolean =
    local.hasSameAppVersion(remote)

fun canServeAsMaster(deviceType: SyncDeviceType): Boolean =
    deviceType.canServeAsMaster()

fun SyncDeviceProfile.isSameSyncScope(remote: SyncDeviceProfile): Boolean =
    isSameSyncScope(this, remote)

fun SyncDeviceProfile.isBusinessDataSecurityCompatible(remote: SyncDeviceProfile): Boolean =
    isBusinessDataSecurityCompatible(this, remote)

fun SyncDeviceProfile.canCoordinateShopCredentials(remote: SyncDeviceProfile): Boolean =
    canCoordinateShopCredentials(this, remote)

fun SyncDeviceProfile.shouldSendShopSyncCredentials(
    remote: SyncDeviceProfile,
    communicationConfirmed: Boolean,
): Boolean = shouldSendShopSyncCredentials(this, remote, communicationConfirmed)

fun Long.isBusinessShopCompatible(remoteShopId: Long?): Boolean =
    isBusinessShopCompatible(this, remoteShopId)
