/*
 * Extension helpers that turn sync-layer models into the device assignment screen's state. They
 * merge a loaded local config into the editable state, map a discovered peer to a row model, and
 * turn host flags and role-decision reasons into localized labels. Apart from reading string
 * resources through the passed Context, each one only builds a new value.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.corebase.R
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecisionReason
import com.selvero.xyxpos.sync.model.canServeAsMaster

internal fun DeviceAssignmentUiState.mergeEditableConfig(config: SyncLocalDeviceConfig): DeviceAssignmentUiState {
    return copy(
        sn = config.sn,
        activeSn = if (activeSn.isBlank()) config.sn else activeSn,
        displayName = config.displayName,
        channelType = config.channelType,
        deviceType = config.deviceType,
        lanBroadcastPort = config.lanBroadcastPort.toString(),
        lanTcpPort = config.lanTcpPort.toString()
    )
}

/**
 * canSetAsMaster is true only when the local device is a POS, the peer's type can serve as master
 * and the peer is not already host. A null isHost counts as not host here.
 */
internal fun SyncPeer.toPeerUiState(context: Context, localSn: String, localIsPos: Boolean): DeviceAssignmentPeerUiState {
    return DeviceAssignmentPeerUiState(
        sn = profile.sn,
        displayName = profile.displayName,
        roleText = profile.isHost.toDisplayText(context),
        deviceTypeText = context.getString(profile.deviceType.toDeviceTypeDisplayTextRes()),
        addressText = buildString {
            append(location.address)
            location.port?.let { append(":").append(it) }
        },
        isMaster = profile.isHost == true,
        canSetAsMaster = localIsPos && canServeAsMaster(profile.deviceType) && profile.isHost != true,
        isCurrentLocalDevice = profile.sn == localSn
    )
}

internal fun Boolean?.toDisplayText(context: Context): String {
    return when (this) {
        true -> context.getString(R.string.core_base_primary)
        false -> context.getString(R.string.core_base_secondary)
        null -> "--"
    }
}

internal fun SyncRoleDecisionReason?.toDisplayText(context: Context): String {
    // The when covers null and every enum constant, so adding a reason stops compilation until it
    // gets a label.
    return when (this) {
        null -> "--"
        SyncRoleDecisionReason.PERSISTED_LOCAL_MASTER -> context.getString(
            com.selvero.xyxpos.ordersystem.R.string.app_this_device_was_restored_as_the_configured_primary
        )
        SyncRoleDecisionReason.INDEPENDENT_AD_DISPLAY -> context.getString(
            com.selvero.xyxpos.core.R.string.core_common_digital_signage
        )
        SyncRoleDecisionReason.MASTER_FOUND_IN_CHANNEL -> context.getString(
            com.selvero.xyxpos.ordersystem.R.string.app_primary_found_this_device_is_now_secondary
        )
        SyncRoleDecisionReason.NO_MASTER_FOUND_WAITS -> context.getString(
            com.selvero.xyxpos.core.R.string.main_sync_action_blocked
        )
    }
}
