/*
 * Holds a role choice: peers, optional master, channel, reason and readiness; discoveryConfirmed
 * defaults false.
 */
package com.selvero.xyxpos.sync.model

data class SyncRoleDecision(
    val localProfile: SyncDeviceProfile,
    val peers: List<SyncPeer>,
    val selectedMasterPeer: SyncPeer?,
    val channelType: SyncChannelType,
    val reason: SyncRoleDecisionReason,
    val ready: Boolean,
    val discoveryConfirmed: Boolean = false
)
