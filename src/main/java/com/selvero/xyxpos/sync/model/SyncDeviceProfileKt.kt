/*
 * Derives the pairing decisions between a local and a remote SyncDeviceProfile. The shop id check
 * and the environment check combine into isSameSyncScope. The security, credential-sending and
 * credential-coordination checks all build on that scope check, then add protocol version, HMAC
 * key id and host-role conditions. Capability names arriving as raw values are turned into the
 * enum set, and unknown names are dropped.
 */
@file:JvmName("SyncDeviceProfileKt")

package com.selvero.xyxpos.sync.model

import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment

fun SyncDeviceProfile.supports(capability: SyncDeviceCapability): Boolean =
    capability in capabilities

fun SyncDeviceProfile.receivesHostAdvertisements(): Boolean =
    deviceType == SyncDeviceType.AD_DISPLAY &&
        supports(SyncDeviceCapability.HOST_ADVERTISEMENT_V1)

/**
 * A null iterable gives an empty set.
 */
fun parseSyncDeviceCapabilities(values: Iterable<*>?): Set<SyncDeviceCapability> =
    values?.mapNotNull { name ->
        val value = name?.toString().orEmpty()
        // Matching is by exact enum name. Null elements become empty strings and are dropped, as
        // are unknown or differently cased names, so ["HOST_ADVERTISEMENT_V1", null, "x"] yields
        // one capability.
        SyncDeviceCapability.entries.firstOrNull { it.name == value }
    }?.toSet().orEmpty()

/**
 * A null isHost means the role is still unknown, so that peer fails even when businessReady is
 * true.
 */
fun SyncDeviceProfile.canReceiveBusinessMessages(): Boolean =
    businessReady && isHost != null

fun isBusinessDataSecurityCompatible(
    local: SyncDeviceProfile,
    remote: SyncDeviceProfile,
): Boolean {
    // Needs a positive, equal protocol version and a non-blank, equal key id, so the defaults
    // (version 0, empty key id) never pass.
    return isSameSyncScope(local, remote) &&
        local.businessProtocolVersion > 0 &&
        local.businessProtocolVersion == remote.businessProtocolVersion &&
        local.businessHmacKeyId.isNotBlank() &&
        local.businessHmacKeyId == remote.businessHmacKeyId
}

fun shouldSendShopSyncCredentials(
    local: SyncDeviceProfile,
    remote: SyncDeviceProfile,
    communicationConfirmed: Boolean,
): Boolean {
    // Only a host sends, and only to a non-host peer whose serial is non-blank and different from
    // its own. Once communication is confirmed, it resends only when the remote's key id differs
    // from the local one.
    return local.isHost == true &&
        remote.isHost != true &&
        local.businessProtocolVersion > 0 &&
        local.businessProtocolVersion == remote.businessProtocolVersion &&
        local.businessHmacKeyId.isNotBlank() &&
        remote.sn.isNotBlank() &&
        remote.sn != local.sn &&
        remote.canReceiveBusinessMessages() &&
        isSameSyncScope(local, remote) &&
        (!communicationConfirmed || remote.businessHmacKeyId != local.businessHmacKeyId)
}

fun canCoordinateShopCredentials(
    local: SyncDeviceProfile,
    remote: SyncDeviceProfile,
): Boolean {
    // Also passes for a non-host local at the same positive version facing a remote host, even
    // when the key ids do not yet match.
    return isBusinessDataSecurityCompatible(local, remote) ||
        (local.isHost != true &&
            isSameSyncScope(local, remote) &&
            local.businessProtocolVersion > 0 &&
            remote.businessProtocolVersion == local.businessProtocolVersion &&
            remote.isHost == true)
}

/**
 * Both ids must be non-null and positive: 5 and 5 pass, while 0 and 0 fail.
 */
fun isDiscoveryShopCompatible(localShopId: Long?, remoteShopId: Long?): Boolean =
    localShopId != null && remoteShopId != null && localShopId > 0L && remoteShopId > 0L &&
        localShopId == remoteShopId

fun isBusinessShopCompatible(localShopId: Long?, remoteShopId: Long?): Boolean =
    localShopId != null && remoteShopId != null && localShopId > 0L && remoteShopId > 0L &&
        localShopId == remoteShopId

/**
 * The environment must be valid by CoreSyncEnvironment and identical on both sides.
 */
fun isSameSyncScope(local: SyncDeviceProfile, remote: SyncDeviceProfile): Boolean =
    CoreSyncEnvironment.isValid(local.environment) &&
        local.environment == remote.environment &&
        isBusinessShopCompatible(local.shopId, remote.shopId)
