/*
 * Commits a master switch for the shop: it checks that the request is still current, provisions
 * master credentials when the local device takes over a shop with no selected master, plans or
 * reuses a fence token, persists the new master state, and then commits it in the sync manager.
 * The same validation (caller active, request current, coordinator token unchanged except by the
 * proposed fence) runs again around each step that can suspend, so a stale request or a competing
 * switch aborts the commit. After the commit, the resulting role decision must match the committed
 * token. Publication and recovery tasks are then scheduled under a convergence key that makes them
 * fail if the role changes later.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import kotlin.coroutines.CoroutineContext
import com.selvero.xyxpos.sync.core.BusinessDataTransportAuthenticator
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal suspend fun OrderSyncTaskService.commitMasterSwitchInternal(
    sourceRequest: DeviceControlRequestContext,
    targetSn: String,
    firstProposal: Boolean,
    approvedFence: SyncLeaderFenceToken?,
): SyncLeaderFenceToken {
    sourceRequest.requireCurrent()
    val manager = sourceRequest.manager
    val config = localConfig ?: error("local sync config is not initialized")
    val existingDecision = manager.latestRoleDecision
    // Master credentials are ensured and the local HMAC key id is advertised only when the local
    // device is the target and no master peer is selected yet.
    if (targetSn == config.sn && existingDecision?.selectedMasterPeer == null) {
        val credentialsContext = coroutineContext
        val credentials =
            ShopSyncCredentialsStore.ensureForMaster(sourceRequest.token) {
                // Uses the commit's coroutine context captured before the call, so this check
                // reflects cancellation of this commit.
                credentialsContext.ensureActive()
                sourceRequest.requireCurrent()
            }
        sourceRequest.requireCurrent()
        coroutineContext.ensureActive()
        manager.updateLocalBusinessDataSecurity(
            protocolVersion = BusinessDataTransportAuthenticator.PROTOCOL_VERSION,
            hmacKeyId = credentials.keyId,
        )
    }
    val localRoleSnapshot = existingDecision
    CoreLogger.i(
        "OrderSyncTaskService",
        "switch master snapshot start local=${config.sn}, target=$targetSn, " +
            "isHost=${localRoleSnapshot?.localProfile?.isHost}, " +
            "ready=${localRoleSnapshot?.ready}",
    )
    sourceRequest.requireCurrent()
    coroutineContext.ensureActive()
    val validationContext = coroutineContext
    val originalToken = manager.currentRoleCoordinatorToken()
    // A first proposal is only allowed while no coordinator token exists; for example, an existing
    // token T1 with firstProposal=true throws FIRST_MASTER_ALREADY_EXISTS.
    originalToken?.takeIf { firstProposal }?.let { current ->
        error("FIRST_MASTER_ALREADY_EXISTS current=$current")
    }
    // A pre-approved fence skips planning; otherwise the manager plans one for targetSn, and in
    // both cases the fence must pass the proposal check.
    val proposedFence =
        approvedFence ?: manager.planMasterSwitch(targetSn) {
            sourceRequest.requireCurrent()
        }
    manager.requireMasterSwitchProposal(proposedFence) {
        sourceRequest.requireCurrent()
    }

    // The coordinator token may only be the one seen before planning or the proposed fence.
    fun validateCommit() {
        com.selvero.xyxpos.sync.order.validateCommit(validationContext, sourceRequest, manager, originalToken, proposedFence)
    }

    // The fence epoch becomes masterSinceMillis, which is the value the profile check below
    // compares against the committed epoch.
    val proposedState =
        SyncMasterState(
            shopId = proposedFence.shopId,
            sn = proposedFence.leaderSn,
            masterSinceMillis = proposedFence.epoch,
        )
    val localConfigStore = SyncLocalConfigStore(checkNotNull(applicationContext))
    val persisted =
        if (firstProposal) {
            localConfigStore.saveFirstMasterProposal(
                state = proposedState,
                validate = {
                    validateCommit()
                },
            )
        } else {
            localConfigStore.saveMasterState(
                state = proposedState,
                validateBeforeCommit = {
                    validateCommit()
                },
            )
        }
    // A false result from either save becomes an IllegalStateException, and the manager commit is
    // then never attempted.
    check(persisted) { "MASTER_SWITCH_PERSIST_FAILED state=$proposedState" }
    val committed =
        try {
            checkNotNull(
                manager.commitMasterSwitch(
                    targetSn = targetSn,
                    approvedFence = proposedFence,
                ) {
                    validateCommit()
                },
            ) { "switch master failed" }
        } catch (error: Exception) {
            CoreLogger.e(
                "OrderSyncTaskService",
                "切主提交未完成 target=$targetSn token=${sourceRequest.token} " +
                    "managerInstanceId=${manager.runtimeInstanceId} " +
                    "config=$config decision=$existingDecision",
                error,
            )
            throw error
        }
    coroutineContext.ensureActive()
    sourceRequest.requireCurrent()
    val resolvedDecision = checkNotNull(manager.latestRoleDecision)
    // Takes the local profile if the local device is host, otherwise the selected master peer's
    // profile; a null profile makes the check below fail.
    val committedProfile =
        if (resolvedDecision.localProfile.isHost == true) {
            resolvedDecision.localProfile
        } else {
            resolvedDecision.selectedMasterPeer?.profile
        }
    // For example, a committed leaderSn B with epoch 500 requires a profile with sn B and
    // masterSinceMillis 500; anything else means another switch overtook this one.
    val newRoleMatchesCommittedToken =
        committedProfile != null &&
            committedProfile.sn == committed.leaderSn &&
            committedProfile.masterSinceMillis == committed.epoch
    check(newRoleMatchesCommittedToken) {
        "切主原提交已失效 committed=$committed current=$resolvedDecision"
    }
    val convergenceKey =
        roleDataConvergenceKey(resolvedDecision)
    // Background tasks check again at execution time that the role convergence key still equals
    // the one taken here.
    val committedTaskRequest = sourceRequest.forBackgroundPublication().withExecutionValidation {
        val currentKey =
            manager.latestRoleDecision?.let { roleDataConvergenceKey(it) }
        check(currentKey == convergenceKey) {
            "切主恢复任期已变化 committed=$committed current=${manager.latestRoleDecision}"
        }
    }
    scheduleRoleStatePublication(resolvedDecision, committedTaskRequest)
    scheduleRecoverySteps(
        manager = manager,
        token = sourceRequest.token,
        "masterSwitchNotice" to suspend {
            committedTaskRequest.requireCurrent()
            publishCommittedSwitch(manager, committed, committedTaskRequest)
        },
        roleDataConvergenceKey = convergenceKey,
    )
    // Credential reconciliation is scheduled only when the local device became master.
    if (targetSn == config.sn) {
        scheduleRecoverySteps(
            manager = manager,
            token = sourceRequest.token,
            "masterSwitchCredentials" to suspend {
                committedTaskRequest.requireCurrent()
                reconcileCommittedBusinessData(manager, committedTaskRequest)
            },
            roleDataConvergenceKey = convergenceKey,
        )
    }
    sourceRequest.requireCurrent()
    CoreLogger.i(
        "OrderSyncTaskService",
        "switch master commit finish target=$targetSn committed=$committed token=${sourceRequest.token}",
    )
    return committed
}

/**
 * Fails once the commit's caller is cancelled, the source request is stale, or the coordinator
 * token is neither the one seen before planning nor the proposed fence.
 */
internal fun validateCommit(
    commitContext: CoroutineContext,
    sourceRequest: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
    originalFence: SyncLeaderFenceToken?,
    proposed: SyncLeaderFenceToken?,
) {
    commitContext.ensureActive()
    sourceRequest.requireCurrent()
    val current = manager.currentRoleCoordinatorToken()
    // For example, with original T1 and proposed T2, a current token of T1 or T2 passes and T3
    // fails; if original is null, a null current token also passes.
    if (current != originalFence && current != proposed) {
        error("MASTER_SWITCH_CHANGED original=$originalFence proposed=$proposed current=$current")
    }
}
