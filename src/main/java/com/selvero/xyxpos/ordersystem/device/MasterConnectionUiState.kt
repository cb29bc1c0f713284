package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.SyncRoleDecisionReason
import com.selvero.xyxpos.sync.model.canServeAsMaster

internal data class MasterConnectionUiState(
    val requiresMasterSelection: Boolean = false,
    val hasKnownMaster: Boolean = false,
)

/** Selection is needed only when no master is persisted or known and discovery confirmed that none
 *  exists for a master-capable local device that is not the host and has no selected master peer. */
internal fun requiresMasterSelection(
    persistedMasterSn: String?,
    decision: SyncRoleDecision?,
    knownMasterPresent: Boolean,
): Boolean =
    persistedMasterSn.isNullOrBlank() &&
        !knownMasterPresent &&
        decision?.reason == SyncRoleDecisionReason.NO_MASTER_FOUND_WAITS &&
        decision.discoveryConfirmed &&
        decision.localProfile.deviceType.canServeAsMaster() &&
        decision.localProfile.isHost == false &&
        decision.selectedMasterPeer == null

/**
 * Both flags only ever stay set or become set. Once any state reports a known master, selection is
 * never required again. For example, {select=true, known=false} advanced with {select=false,
 * known=true} gives {select=false, known=true}.
 */
internal fun MasterConnectionUiState.advance(next: MasterConnectionUiState): MasterConnectionUiState {
    val hasKnownMaster = hasKnownMaster || next.hasKnownMaster
    return MasterConnectionUiState(
        requiresMasterSelection = !hasKnownMaster &&
            (requiresMasterSelection || next.requiresMasterSelection),
        hasKnownMaster = hasKnownMaster,
    )
}
