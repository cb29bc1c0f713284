package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import java.util.UUID

/**
 * Returns why a master data request sourced by this device no longer needs
 * forwarding, or null when it still does.
 */
internal fun completedMasterDataRequestReason(
    message: BusinessMessage,
    localSn: String,
    shopId: Long?,
    minimumRequestVersion: Long,
    localIsHost: Boolean?,
    masterSn: String?,
    isAcknowledged: (String) -> Boolean,
): String? {
    // Only this device's own request, for the same positive shop id and at least
    // minimumRequestVersion, can be complete.
    if (message.type != BusinessMessageType.MASTER_DATA_SYNC_REQUEST ||
        localSn.isBlank() ||
        message.sourceSn != localSn ||
        shopId == null ||
        shopId <= 0L ||
        message.shopId != shopId ||
        message.masterDataVersion < minimumRequestVersion
    ) {
        return null
    }
    return when (localIsHost) {
        true -> "requester_became_master"
        // Completes only once a non-blank master other than this device has acknowledged. An
        // unknown host role (null) never completes.
        false -> masterSn
            ?.takeIf(String::isNotBlank)
            ?.takeIf { it != localSn && isAcknowledged(it) }
            ?.let { "current_master_acknowledged peer=$it" }
        else -> null
    }
}

/**
 * Returns a copy of a master data request sourced by this device, addressed
 * only to [masterSn] under a stable id derived from the original id and the
 * master, or null when no reroute is needed.
 */
internal fun rerouteMasterDataRequest(
    message: BusinessMessage,
    localSn: String,
    shopId: Long,
    minimumRequestVersion: Long,
    masterSn: String?,
): BusinessMessage? {
    if (message.type != BusinessMessageType.MASTER_DATA_SYNC_REQUEST ||
        message.sourceSn != localSn ||
        localSn.isBlank() ||
        message.shopId != shopId ||
        shopId <= 0L ||
        message.masterDataVersion < minimumRequestVersion ||
        masterSn.isNullOrBlank() ||
        masterSn == localSn ||
        message.targetSns == setOf(masterSn)
    ) {
        return null
    }
    return message.copy(
        messageId = UUID.nameUUIDFromBytes(
            "master-data-reroute:${message.messageId}:$masterSn".toByteArray(),
        ).toString(),
        targetSns = setOf(masterSn),
    )
}

internal inline fun persistMasterDataReroute(
    persistReplacement: () -> Unit,
    retireOriginal: () -> Unit,
) {
    // The replacement is stored before the original is retired. If the first step throws, the
    // original stays, so the request is never lost between the two steps.
    persistReplacement()
    retireOriginal()
}
