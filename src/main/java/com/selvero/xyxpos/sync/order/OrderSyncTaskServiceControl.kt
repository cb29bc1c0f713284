package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.recovery.BootstrapCopyScope
import com.selvero.xyxpos.sync.recovery.BootstrapSourceAuthority
import com.selvero.xyxpos.sync.recovery.awaitBootstrapSource
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Control contexts and the checks that keep work bound to the manager, shop binding and leader
// term it started under.

/**
 * A control context that stays current while [manager] is the published manager of [token]'s
 * binding. Throws when it already is not.
 */
internal fun OrderSyncTaskService.requireControlRequestContext(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
): DeviceControlRequestContext {
    val context = DeviceControlRequestContext(manager, token) {
        ShopDataScope.requireUnchanged(token)
        check(
            syncManager === manager &&
                syncManagerShopId == token.shopId &&
                syncManagerBindingGeneration == token.generation
        ) { "CONTROL_SOURCE_RUNTIME_CHANGED token=$token" }
    }
    context.requireCurrent()
    return context
}

/** The source context a device type change request is received under. */
internal fun OrderSyncTaskService.deviceTypeChangeSource(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
): DeviceControlRequestContext = requireControlRequestContext(manager, token)

/**
 * A check that this device still holds local order authority under the current leader term; the
 * returned function throws once it does not.
 */
internal fun OrderSyncTaskService.localCommandValidator(token: ShopDataScopeToken): () -> Unit {
    val manager = requireNotNull(boundManager()) { "MASTER_UNAVAILABLE" }
    val fence = requireNotNull(manager.currentLocalLeaderFenceToken()) { "MASTER_UNAVAILABLE" }
    return {
        ShopDataScope.requireUnchanged(token)
        check(syncManager === manager && manager.currentLocalLeaderFenceToken() == fence) { "MASTER_CHANGED" }
    }
}

/** Throws unless [manager] is still the published manager of [token]'s binding. */
internal fun OrderSyncTaskService.requireMembershipRuntime(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
) {
    ShopDataScope.requireUnchanged(token)
    check(
        syncManager === manager &&
            syncManagerShopId == token.shopId &&
            syncManagerBindingGeneration == token.generation
    ) { "MEMBERSHIP_RUNTIME_CHANGED token=$token" }
}

/** True while this device, under its own SN [leaderSn], serves as master of [token]'s shop. */
internal fun OrderSyncTaskService.hasCurrentLocalLeaderAuthority(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    leaderSn: String,
): Boolean {
    if (runCatching { requireMembershipRuntime(manager, token) }.isFailure) return false
    val fence = manager.currentLocalLeaderFenceToken() ?: return false
    return fence.shopId == token.shopId && fence.leaderSn == leaderSn && leaderSn == localConfig?.sn
}

/** The committed config, binding and initialising coroutine must still be the ones captured. */
internal fun OrderSyncTaskService.validateConfig(
    shopToken: ShopDataScopeToken,
    initializationContext: CoroutineContext,
    store: SyncLocalConfigStore,
    config: SyncLocalDeviceConfig,
) {
    initializationContext.ensureActive()
    ShopDataScope.requireUnchanged(shopToken)
    requireCommittedRuntimeConfig(store, config)
}

internal fun OrderSyncTaskService.validateMaster(
    request: DeviceControlRequestContext,
    authority: BootstrapSourceAuthority,
) {
    request.requireCurrent()
    authority.validate()
}

/** Records whether this replica currently talks to [masterSn]; a change republishes the role. */
internal fun OrderSyncTaskService.updateMasterCommunicationState(
    request: DeviceControlRequestContext,
    masterSn: String,
    connected: Boolean,
) {
    request.requireCurrent()
    val changed = synchronized(masterCommunicationLock) {
        val previousSn = currentMasterCommunicationSn
        val previousConnected = currentMasterCommunicationConnected
        if (previousSn != masterSn) currentMasterSnapshotReady = false
        currentMasterCommunicationSn = masterSn
        currentMasterCommunicationConnected = connected
        previousSn != masterSn || previousConnected != connected
    }
    if (changed) publishLocalRuntimeState(request.manager)
}

internal fun OrderSyncTaskService.emptyBusinessMessageDispatchResult(): BusinessMessageDispatchResult =
    BusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())

private val runningAuthoritativeCopies: MutableMap<BootstrapCopyScope, Mutex> = ConcurrentHashMap()

/** Callers holding or waiting for each entry of [runningAuthoritativeCopies]; guarded by that map. */
private val authoritativeCopyUsers = HashMap<BootstrapCopyScope, Int>()

/**
 * Copies the authoritative database of the master [masterSn] into this replica. A copy of a scope
 * that already completed against the connected master is skipped unless [force] is set. A copy of
 * a scope that is already running is joined: this one waits until that one ends, so one replica
 * never asks the master for two copies at once.
 */
internal suspend fun OrderSyncTaskService.copyAuthoritativeDatabaseFromMaster(
    request: DeviceControlRequestContext,
    masterSn: String,
    force: Boolean = false,
    joinRunning: Boolean = true,
) {
    request.requireCurrent()
    val manager = request.manager
    val source = awaitBootstrapSource(request, masterSn)
    val authority = BootstrapSourceAuthority(manager, source)
    val copyScope = BootstrapCopyScope(manager, request.token, source)
    val lock = synchronized(runningAuthoritativeCopies) {
        authoritativeCopyUsers[copyScope] = (authoritativeCopyUsers[copyScope] ?: 0) + 1
        runningAuthoritativeCopies.getOrPut(copyScope) { Mutex() }
    }
    val running = lock.isLocked
    try {
        lock.withLock {
            copyAuthoritativeDatabaseFromMaster(
                manager,
                source,
                masterSn,
                CoreDatabaseManager.getDatabase(),
                request.token,
                request,
                authority,
                copyScope,
                force,
                joinRunning,
                running,
            )
        }
    } finally {
        synchronized(runningAuthoritativeCopies) {
            val users = (authoritativeCopyUsers[copyScope] ?: 1) - 1
            if (users <= 0) {
                authoritativeCopyUsers.remove(copyScope)
                runningAuthoritativeCopies.remove(copyScope)
            } else {
                authoritativeCopyUsers[copyScope] = users
            }
        }
    }
}

/** The completed copy session of [masterSn] for [request]'s shop, or null when there is none. */
internal fun OrderSyncTaskService.replicaSnapshotSessionForMaster(
    request: DeviceControlRequestContext,
    masterSn: String,
): Any? = synchronized(masterCommunicationLock) {
    request.requireCurrent()
    val scope = completedAuthoritativeCopyScope as? BootstrapCopyScope ?: return@synchronized null
    completedAuthoritativeCopySession.takeIf {
        scope.sourceSn == masterSn && scope.token == request.token && currentMasterCommunicationSn == masterSn
    }
}

internal fun SyncRoleDecision.roleDataConvergenceKey(): String = OrderSyncTaskService.roleDataConvergenceKey(this)

/** Thrown into recovery work whose role decision was replaced; the work is dropped, not retried. */
class RoleDataConvergenceObsoleteException(message: String) : IllegalStateException(message)

/** Thrown by a recovery step that must wait for a later round (back-off, or already running). */
class RoleRecoveryDeferredException : RuntimeException("ROLE_RECOVERY_DEFERRED")

/**
 * The execution check the order-mutation commit steps defer into callbacks: a cancelled caller,
 * a failed caller-supplied check or a changed shop scope ends the step.
 */
internal fun OrderSyncTaskService.validate(
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    expectedShopToken: ShopDataScopeToken,
) {
    execution.ensureActive()
    validateExecution()
    ShopDataScope.requireUnchanged(expectedShopToken)
}
