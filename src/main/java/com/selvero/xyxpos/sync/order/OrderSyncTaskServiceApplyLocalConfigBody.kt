/*
 * Applies a local device configuration to the order sync service and returns a runtime snapshot.
 * The rebuild runs under initMutex and is tied to one shop scope token, which is checked again at
 * each stage. If a manager already exists for the same shop, binding generation and config, it is
 * reused. Otherwise the old manager is released, and a new one is created, published and given
 * scheduled recovery steps. The staff session release runs after the lock is dropped.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import com.selvero.xyxpos.sync.model.toBackendDevicePurpose
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import kotlinx.coroutines.sync.withLock

internal suspend fun applyLocalConfigInternalBody(
    context: Context,
    expectedShopToken: ShopDataScopeToken?,
    config: SyncLocalDeviceConfig,
    persistConfig: Boolean
): SyncRuntimeSnapshot = with(OrderSyncTaskService) {
    val applicationContext = context.applicationContext
    this.applicationContext = applicationContext
    // Without an explicit token, the current shop scope is captured here, so every later check
    // compares against this moment.
    val token = expectedShopToken ?: ShopDataScope.captureToken()
    ShopDataScope.requireUnchanged(token)
    val expectedShopId = token.shopId
    CoreDatabaseManager.awaitInitialized()
    val snapshot = initMutex.withLock {
        ShopDataScope.withUnchanged(token) {
            val localConfigStore = SyncLocalConfigStore(applicationContext)
            // With persistConfig the config is saved, and a failed save throws through check;
            // otherwise it must already match the committed config.
            if (persistConfig) {
                check(localConfigStore.saveCommitted(config)) { "同步配置保存失败" }
            } else {
                requireCommittedRuntimeConfig(localConfigStore, config)
            }
        }
        ShopDataScope.requireUnchanged(token)
        CoreDevicePurposeLifecycle.publish(
            config.deviceType.toBackendDevicePurpose(),
            token = token
        )
        closeStandaloneDiscoveryResponderLocked()
        val existingManager = syncManager
        // Early return: the same shop, the same binding generation and an equal config mean the
        // running manager is kept and only a fresh snapshot is built.
        if (existingManager != null &&
            syncManagerShopId == expectedShopId &&
            syncManagerBindingGeneration == token.generation &&
            localConfig == config
        ) {
            return@withLock buildRuntimeSnapshot()
        }
        // Peers are carried over only when the manager is rebuilt for the same shop binding and device.
        val existingPeers = if (existingManager != null &&
            syncManagerShopId == expectedShopId &&
            syncManagerBindingGeneration == token.generation &&
            localConfig?.sn == config.sn
        ) {
            existingManager.peers
        } else {
            emptyList()
        }
        if (existingPeers.isNotEmpty()) {
            CoreLogger.i(
                tag = "OrderSyncTaskService",
                message = "retain peers across local config rebuild sn=${config.sn}, peers=${existingPeers.map { it.profile.sn }}"
            )
        }
        // The old manager is released only after its peers have been read, because they seed the
        // new manager.
        releaseManagerLocked()

        val manager = createInitializedManager(
            context = applicationContext,
            config = config,
            shopScopeToken = token,
            initialPeers = existingPeers
        )
        publishInitializedManager(
            context = applicationContext,
            manager = manager,
            config = config,
            shopScopeToken = token
        )

        val database = CoreDatabaseManager.database
        scheduleInitializedRoleRecovery(manager)
        scheduleRecoverySteps(
            manager,
            token,
            "staffPurposeRemoval" to staffPurposeRemovalStep(database, token),
            "devicePresence" to devicePresenceStep(manager),
            "deviceMembership" to deviceMembershipStep(manager, config, token)
        )
        buildRuntimeSnapshot()
    }
    // Runs outside initMutex, after the snapshot is built.
    releaseStaffSessionForDevicePurpose(config.deviceType, token)
    snapshot
}
