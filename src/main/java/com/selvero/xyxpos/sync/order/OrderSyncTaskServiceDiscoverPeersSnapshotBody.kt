/*
 * Discovers LAN sync peers for a page request, pinned to the shop scope token captured on entry.
 * If a sync manager built for the same shop and binding generation is running, and the requested
 * config is absent or shares its discovery endpoint, peers are refreshed through that manager and
 * three recovery steps are scheduled. Otherwise a scan runs with a temporary config. After either
 * scan the scope is rechecked, and on any change the scanned peers are dropped and the current
 * runtime snapshot is returned.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// 发现维护使用提交时捕获的快照，避免切店或 SN 改动后复用旧广播配置。
internal suspend fun OrderSyncTaskService.discoverPeersSnapshotBody(
    context: Context,
    scanConfig: SyncLocalDeviceConfig?
): SyncRuntimeSnapshot {
    val appContext = context.applicationContext
    applicationContext = appContext
    val scopeToken = ShopDataScope.captureTokenOrNull()
    // With no shop binding there is nothing to scope discovery to, so the result has no peers and
    // only the LAN address.
    if (scopeToken == null) {
        CoreLogger.i("OrderSyncTaskService", "skip peer discovery because shop binding is empty")
        return SyncRuntimeSnapshot(null, null, emptyList(), resolveLanAddress(), emptyList())
    }
    scopeToken.shopId
    // A manager left from an earlier binding, with a different shopId or generation, becomes null
    // here, which routes the call to the temporary scan.
    val manager = syncManager
        ?.takeIf {
            syncManagerShopId == scopeToken.shopId &&
                syncManagerBindingGeneration == scopeToken.generation
        }

    val activeConfig = this.localConfig
    // A page that passes a config whose endpoint hasEndpoint-style comparison by
    // hasSameDiscoveryEndpoint judges different from the active one, such as another broadcast
    // port, gets a temporary scan even while a manager runs.
    if (manager != null && (scanConfig == null || activeConfig != null && hasSameDiscoveryEndpoint(activeConfig, scanConfig))) {
        checkNotNull(manager)
        CoreLogger.i(
            "OrderSyncTaskService",
            "discover peers from page start sn=${activeConfig?.sn}, type=${activeConfig?.deviceType}, channel=${activeConfig?.channelType}, lanAddress=${resolveLanAddress()}, broadcastPort=${activeConfig?.lanBroadcastPort}, tcpPort=${activeConfig?.lanTcpPort}"
        )
        CoreLogger.i(
            "DeviceDiscoveryTrace",
            "page_scan_route mode=running_manager requestedSn=${scanConfig?.sn} activeSn=${activeConfig?.sn} shop=${ShopDataScope.currentShopIdOrNull()} channel=${activeConfig?.channelType} broadcastPort=${activeConfig?.lanBroadcastPort} tcpPort=${activeConfig?.lanTcpPort}"
        )
        // Refresh failures turn into an empty peer list so the scope check and recovery steps
        // still run, while cancellation is rethrown so the coroutine still stops.
        val discoveredPeers = try {
            manager.refreshPeers()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            CoreLogger.w("OrderSyncTaskService", "discover peers from page failed: ${e.message}")
            emptyList()
        }

        // requireUnchanged signals a changed scope by throwing, and that is turned into a flag
        // here.
        val scopeUnchanged = try {
            ShopDataScope.requireUnchanged(scopeToken)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }

        // The manager is compared by identity and the config by equality; if either was replaced
        // during the refresh, the peers describe stale state and are not recorded.
        if (!scopeUnchanged || syncManager !== manager || this.localConfig != activeConfig) {
            return buildRuntimeSnapshot()
        }
        val effectivePeers = recordDiscoveredPeers(appContext, discoveredPeers)
        // The role key is captured now so that steps which run later can tell if the role decision
        // moved on.
        val recoveryRoleKey = manager.latestRoleDecision?.roleDataConvergenceKey()
        // 业务恢复步骤执行前确认数据库已就绪，且店铺、管理器、配置和角色均未变化。
        val awaitBusinessData: suspend () -> Unit = awaitBusinessData@{
            // The checks run each time a step calls this, not when it is scheduled, so a change
            // between scheduling and running aborts that step.
            CoreDatabaseManager.awaitInitialized()
            currentCoroutineContext().ensureActive()
            ShopDataScope.requireUnchanged(scopeToken)
            if (syncManager === manager && this.localConfig == activeConfig &&
                manager.latestRoleDecision?.roleDataConvergenceKey() == recoveryRoleKey
            ) {
                return@awaitBusinessData
            }
            throw RoleDataConvergenceObsoleteException(
                "发现维护运行态已变化 token=$scopeToken config=$activeConfig role=$recoveryRoleKey"
            )
        }
        // The presence step does not call awaitBusinessData, so only the credentials and KDS steps
        // wait for the database and the staleness checks.
        val businessSteps = arrayOf(
            "manualDiscoveryPresence" to suspend {
                devicePresenceStep(manager, effectivePeers)
            },
            "manualDiscoveryCredentials" to suspend {
                awaitBusinessData()
                reconcileLatestBusinessDataSecurity(
                    manager = manager,
                    peers = effectivePeers,
                    reason = "manual_discovery",
                    requestContext = requireControlRequestContext(manager, scopeToken),
                )
            },
            "manualDiscoveryKds" to suspend {
                awaitBusinessData()
                syncKdsConfigRulesToSlaves(
                    config = activeConfig,
                    peers = effectivePeers,
                    context = appContext
                )
            }
        )
        scheduleRecoverySteps(manager, scopeToken, *businessSteps)
        CoreLogger.i(
            "OrderSyncTaskService",
            "discover peers from page success count=${effectivePeers.size}, sns=${effectivePeers.joinToString { "${it.profile.sn}/${it.profile.isHost}/${it.location.address}:${it.location.port}" }}"
        )
        return buildRuntimeSnapshot()
    }

    // Without a usable manager, the requested config is used, or else the editable local config
    // loaded from storage.
    val config = scanConfig ?: loadEditableLocalConfig(appContext)
    CoreLogger.i(
        "DeviceDiscoveryTrace",
        "page_scan_route mode=temporary requestedSn=${config.sn} activeSn=${activeConfig?.sn} shop=${ShopDataScope.currentShopIdOrNull()} channel=${config.channelType} broadcastPort=${config.lanBroadcastPort} tcpPort=${config.lanTcpPort}"
    )

    CoreLogger.i(
        "OrderSyncTaskService",
        "discover peers from page start without saved config sn=${config.sn}, type=${config.deviceType}, channel=${config.channelType}, lanAddress=${resolveLanAddress()}, broadcastPort=${config.lanBroadcastPort}, tcpPort=${config.lanTcpPort}"
    )
    val discoveredPeers = discoverPeersWithTemporaryConfig(appContext, config, scopeToken)
    // The same scope recheck as the manager path: if the shop changed during the scan, its peers
    // are not recorded.
    try {
        ShopDataScope.requireUnchanged(scopeToken)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        return buildRuntimeSnapshot()
    }
    val effectivePeers = recordDiscoveredPeers(appContext, discoveredPeers)
    CoreLogger.i(
        "OrderSyncTaskService",
        "discover peers from page success without saved config count=${effectivePeers.size}, sns=${effectivePeers.joinToString { "${it.profile.sn}/${it.profile.isHost}/${it.location.address}:${it.location.port}" }}"
    )
    return SyncRuntimeSnapshot(null, null, effectivePeers, resolveLanAddress())
}
