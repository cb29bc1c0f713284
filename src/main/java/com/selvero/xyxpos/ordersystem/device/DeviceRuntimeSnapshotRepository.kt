/*
 * Builds the device list for the current shop by combining the sync service's runtime snapshot,
 * stored known and online devices, the local sync config and the device binding. The result then
 * goes through roster merging and the unbind overlay. All reads run on the IO dispatcher. Between
 * steps, requireCurrent checks that the coroutine is still active and that the captured shop
 * token, sync read context and directory context are still current, so a change partway through
 * aborts the load instead of mixing data. Peer discovery runs only when requested and when the
 * snapshot has neither peers nor a local config.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.InstalledAppVersion
import com.selvero.xyxpos.sync.model.isDiscoveryShopCompatible
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object DeviceRuntimeSnapshotRepository {
    suspend fun load(
        context: Context,
        discoverIfNeeded: Boolean = true,
        expectedToken: ShopDataScopeToken = ShopDataScope.captureToken(),
        validateOrigin: () -> Unit = {},
    ): List<CoreDeviceRuntimeInfo> {
        // Checked once before any context is captured, then again inside every requireCurrent
        // call.
        validateOrigin()
        val origin = OrderSyncTaskService.captureRuntimeReadContext(expectedToken)
        return withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            // The IO block's context is captured so the non-suspend helper below can still check
            // for cancellation.
            val readingContext = currentCoroutineContext()
            val directory = DeviceDirectoryRepository.captureLocalDirectory(expectedToken)
            // Aborts when the load was cancelled or any captured read context is no longer current.
            fun requireCurrent() {
                readingContext.ensureActive()
                origin.requireCurrent()
                directory.requireCurrent()
                validateOrigin()
            }
            requireCurrent()
            val shopId = expectedToken.shopId
            // Example: with discoverIfNeeded true, no peers and a null localConfig, the editable
            // config is loaded and a fresh discovery snapshot replaces the read one; otherwise the
            // read snapshot is used as is.
            val snapshot = OrderSyncTaskService.readLocalRuntimeSnapshot().also { requireCurrent() }.let { current ->
                if (!discoverIfNeeded || current.peers.isNotEmpty() || current.localConfig != null) {
                    current
                } else {
                    val config = OrderSyncTaskService.loadEditableLocalConfig(appContext).also { requireCurrent() }
                    OrderSyncTaskService.discoverPeersSnapshot(appContext, config).also { requireCurrent() }
                }
            }
            val knownDevices = CoreDeviceOnlineStore.loadKnownDevices(appContext).also { requireCurrent() }
            val knownById = knownDevices.associateBy { it.sn }
            // A serial number counts as online if either the stored online set or the directly
            // reachable devices contain it.
            val onlineSns = CoreDeviceOnlineStore.loadOnlineSns(appContext) +
                    OrderSyncTaskService.directlyReachableDevices()
            // Falls back to the saved config only when one exists, so a device with no config at
            // all gets no local entry below.
            val localConfig = snapshot.localConfig
                ?: if (SyncLocalConfigStore(appContext).hasSavedConfig()) OrderSyncTaskService.loadEditableLocalConfig(appContext) else null
            val roleDecision = snapshot.roleDecision
            val localProfile = roleDecision?.localProfile
            val localSn = DeviceIdentifierUtils.getDeviceSn(appContext)
            // A stored binding is used only when its serial number matches this device's;
            // otherwise deviceId is null and its name is not used.
            val binding = DeviceBindingStore.load(appContext).takeIf { it?.sn == localSn }
            buildList {
                // The local display name falls back from the role profile name to the config name
                // to the binding name, skipping blank values, and ends as empty text.
                if (localConfig != null) {
                    add(
                        CoreDeviceRuntimeInfo(
                            sn = localSn,
                            deviceId = binding?.id,
                            displayName = localProfile?.displayName?.takeIf { it.isNotBlank() }
                                ?: localConfig.displayName.takeIf { it.isNotBlank() }
                                ?: binding?.name.orEmpty(),
                            deviceTypeCode = (localProfile?.deviceType ?: localConfig.deviceType).toBackendDeviceType(),
                            ipText = snapshot.lanAddress,
                            isHost = localProfile?.isHost,
                            isLocal = true,
                            isOnline = true,
                            appVersion = InstalledAppVersion.resolve(appContext),
                        ),
                    )
                }
                // Known and live peers are keyed by serial number. associateBy keeps the last
                // entry for a key, so a live peer replaces a known peer with the same serial
                // number.
                snapshot.knownPeers
                    .plus(snapshot.peers)
                    .associateBy { it.profile.sn }
                    .values
                    .filter {
                        // Peers from another sync environment or an incompatible shop are dropped,
                        // as is any peer carrying the local config's serial number.
                        it.profile.environment == CoreSyncEnvironment.current &&
                            isDiscoveryShopCompatible(shopId, it.profile.shopId)
                    }
                    .filterNot { it.profile.sn == localConfig?.sn }
                    .forEach { peer ->
                        val known = knownById[peer.profile.sn]
                        // A stored device's id and non-blank name take precedence over the name
                        // the peer advertises.
                        add(
                            peer.toCoreRuntimeInfo(
                                sn = peer.profile.sn,
                                deviceId = known?.deviceId,
                                isOnline = onlineSns.contains(peer.profile.sn),
                            ).copy(
                                displayName = known?.displayName?.takeIf { it.isNotBlank() }
                                    ?: peer.profile.displayName,
                            ),
                        )
                    }
            }.let { currentDevices ->
                mergePersistedKnownDevices(
                    runtimeDevices = currentDevices,
                    knownDevices = knownDevices,
                    onlineSns = onlineSns,
                    localSn = localSn,
                )
            }
                .let {
                    // The roster merge receives requireCurrent as a callback along with the
                    // captured directory and token.
                    DeviceRuntimeRosterStore.merge(
                        context = appContext,
                        token = expectedToken,
                        devices = it,
                        directory = directory,
                    ) { requireCurrent() }
                }
                .let { CoreDeviceUnbindStore.overlay(appContext, shopId, it) }
                .let { overlaid ->
                    ShopDataScope.withUnchanged(expectedToken) {
                        // A last currency check runs inside withUnchanged for the same token
                        // before the overlaid list is returned.
                        requireCurrent()
                        overlaid
                    }
                }
        }
    }
}
