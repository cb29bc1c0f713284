/*
 * These functions extend OrderSyncTaskService to build, publish and release its LAN sync manager
 * for the bound shop, and to report what that manager sees. ensureManager returns the bound
 * manager or builds one from the saved local config. When no config is saved, it starts a
 * standalone discovery responder instead. createInitializedManager builds and auto-initializes a
 * manager, publishInitializedManager writes it into the service's fields once the shop scope token
 * is confirmed unchanged, and releaseManagerLocked clears those fields and hands the manager to
 * managerReleases. The helpers beside them derive transport security from shop credentials, record
 * KDS work in the registry and assemble the runtime snapshot.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentials
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.kds.KdsSystemWorkRegistry
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.ordersystem.device.toSyncDeviceTypeOrNull
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.SyncManagerFactory
import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.core.LanDiscoveryResponder
import com.selvero.xyxpos.sync.core.LanLocationMetadata
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncAutoInitRequest
import com.selvero.xyxpos.sync.model.SyncDeviceCapabilities
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import com.selvero.xyxpos.sync.model.receivesHostAdvertisements
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Manager lifecycle: building, publishing and releasing the manager of the bound shop, the
// standalone discovery responder, and the runtime snapshot the pages read.

/**
 * Returns the manager bound to the current shop, starting it from the committed local config when
 * none runs yet. Null without a context, a shop binding or a saved config.
 */
internal suspend fun OrderSyncTaskService.ensureManager(): MasterSlaveSyncManager? {
    // Fast path: a manager that boundManager already returns is handed back without reading config
    // or waiting on the database.
    boundManager()?.let { return it }
    val context = applicationContext ?: return null
    val token = ShopDataScope.captureTokenOrNull() ?: return null
    // With no saved config there is nothing to build from, so the call only starts discovery and
    // returns null; a failure there is logged rather than thrown.
    if (!SyncLocalConfigStore(context).hasSavedConfig()) {
        // An unassigned device still answers LAN discovery, so it can be found and assigned.
        try {
            StandaloneDiscoveryStarter().invoke()
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so the caller's job still stops; any other
            // exception is only logged and the function returns null.
            if (e is CancellationException) throw e
            CoreLogger.e(OrderSyncTaskService.TAG, "独立发现应答启动失败 token=$token", e)
        }
        return null
    }
    // Applying the config is held back until the core database reports it is initialized.
    CoreDatabaseManager.awaitInitialized()
    return try {
        // persistConfig = false because the config was just loaded from the store; the result is
        // whatever boundManager returns afterwards, so a config that did not publish a manager
        // yields null.
        applyLocalConfigInternalBody(context, token, loadEditableLocalConfig(context), persistConfig = false)
        boundManager()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        CoreLogger.e(OrderSyncTaskService.TAG, "同步管理器启动失败 token=$token", e)
        null
    }
}

/**
 * Without a manager, peers is empty and knownPeers falls back to that same empty list; with one,
 * knownPeers falls back to the live peers only when getKnownPeers returns null.
 */
internal fun OrderSyncTaskService.buildRuntimeSnapshot(): SyncRuntimeSnapshot {
    val manager = boundManager()
    val peers = manager?.peers.orEmpty()
    return SyncRuntimeSnapshot(
        localConfig = localConfig,
        roleDecision = manager?.latestRoleDecision,
        peers = peers,
        lanAddress = resolveLanAddress(),
        knownPeers = manager?.getKnownPeers() ?: peers,
    )
}

/** The first usable IPv4 address of an up, non-loopback interface; blank when there is none. */
internal fun OrderSyncTaskService.resolveLanAddress(): String =
    runCatching {
        // getNetworkInterfaces may return null, which becomes an empty list; a SocketException or
        // any other failure is caught by runCatching and gives a blank string.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList().asSequence() }
            .filterIsInstance<Inet4Address>()
            .map { it.hostAddress.orEmpty() }
            .firstOrNull(LanLocationMetadata::isUsableAddress)
    }.getOrNull().orEmpty()

internal fun OrderSyncTaskService.buildLocalLocation(config: SyncLocalDeviceConfig): SyncDeviceLocation {
    // A failing read of the connectivity state counts as no state, which sends the code to the
    // fallback below.
    val state = runCatching { CoreConnectivityMonitor.state.value }.getOrNull()
    val location = state?.let { LanLocationMetadata.localLocation(config.sn, config.lanTcpPort, it) }
    // The metadata location is used only when it carries a non-blank address; otherwise a "lan"
    // location is built from resolveLanAddress, whose address can itself still be blank.
    if (location != null && location.address.isNotBlank()) return location
    return SyncDeviceLocation(resolveLanAddress(), "lan", config.lanTcpPort, mapOf("sn" to config.sn))
}

/** Two configs share a discovery endpoint when they scan with the same SN and ports. */
internal fun OrderSyncTaskService.hasSameDiscoveryEndpoint(
    active: SyncLocalDeviceConfig,
    requested: SyncLocalDeviceConfig,
): Boolean =
    active.sn == requested.sn &&
        active.channelType == requested.channelType &&
        active.lanBroadcastPort == requested.lanBroadcastPort &&
        active.lanTcpPort == requested.lanTcpPort

internal fun OrderSyncTaskService.requireCommittedRuntimeConfig(
    store: SyncLocalConfigStore,
    config: SyncLocalDeviceConfig,
) {
    // Throws IllegalStateException unless a config is saved and the one loaded under this display
    // name equals config by ==, so only the exact stored config may drive the runtime.
    check(store.hasSavedConfig() && store.load(config.displayName) == config) {
        "同步配置尚未提交 config=$config"
    }
}

/** Business traffic is signed with the shop's confirmed credentials; none yields an unsigned channel. */
internal fun businessTransportSecurity(token: ShopDataScopeToken, control: Boolean): BusinessDataTransportSecurity {
    // control picks the device-control credentials, otherwise the business ones; a thrown
    // exception or a null result both fall through to a channel that carries only the master data
    // version.
    val credentials = runCatching {
        if (control) {
            ShopSyncCredentialsStore.currentForDeviceControl(token) {}
        } else {
            ShopSyncCredentialsStore.current(token) {}
        }
    }.getOrNull() ?: return BusinessDataTransportSecurity(MasterDataVersionStore.localRevision(token.shopId))
    // The same local revision of the shop's master data is stamped whether or not credentials
    // exist, so the two paths differ only in keyId and hmacKey.
    return credentials.toTransportSecurity(MasterDataVersionStore.localRevision(token.shopId))
}

/**
 * hmacKey is decoded from keyHex two characters per byte; for example "0aff" gives the bytes 0x0A
 * and 0xFF, the latter stored as -1.
 */
internal fun ShopSyncCredentials.toTransportSecurity(masterDataVersion: Long): BusinessDataTransportSecurity =
    BusinessDataTransportSecurity(
        masterDataVersion = masterDataVersion,
        keyId = keyId,
        hmacKey = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
    )

internal fun OrderSyncTaskService.resolveLocalKdsResponsibilities(
    context: Context,
    config: SyncLocalDeviceConfig,
): Set<KdsWorkResponsibility> =
    if (config.deviceType == SyncDeviceType.SUB_DEVICE) {
        KdsStationSettingsStore.read(context).workResponsibilities
    } else {
        emptySet()
    }

internal fun OrderSyncTaskService.resolveLocalKdsBoundStallIds(
    context: Context,
    config: SyncLocalDeviceConfig,
): Set<Long> {
    if (config.deviceType != SyncDeviceType.SUB_DEVICE) return emptySet()
    val settings = KdsStationSettingsStore.read(context)
    // Bound stall ids count only under PARTIAL binding; any other mode reports an empty set, even
    // when ids are stored.
    return if (settings.stallBindingMode == KdsStallBindingMode.PARTIAL) settings.boundStallIds else emptySet()
}

/** Records the KDS work of this device and of every KDS peer in the shop's registry. */
internal fun OrderSyncTaskService.refreshKdsWorkRegistry(
    context: Context,
    config: SyncLocalDeviceConfig,
    peers: List<SyncPeer>,
) {
    // The local device is upserted only when it is a SUB_DEVICE, matching the filter
    // registerKdsPeerWork applies to each peer.
    if (config.deviceType == SyncDeviceType.SUB_DEVICE) {
        KdsSystemWorkRegistry.upsertDevice(
            context,
            config.sn,
            config.displayName,
            resolveLocalKdsResponsibilities(context, config),
            resolveLocalKdsBoundStallIds(context, config),
        )
    }
    peers.forEach { registerKdsPeerWork(context, it) }
}

internal fun OrderSyncTaskService.registerKdsPeerWork(context: Context, peer: SyncPeer) {
    val profile = peer.profile
    // Peers of any other type are skipped, so the registry holds only SUB_DEVICE entries from this
    // path.
    if (profile.deviceType != SyncDeviceType.SUB_DEVICE) return
    KdsSystemWorkRegistry.upsertDevice(
        context,
        profile.sn,
        profile.displayName,
        profile.kdsWorkResponsibilities,
        profile.kdsBoundStallIds,
    )
}

/** Builds and starts the LAN manager for [config]; on failure the manager is released again. */
internal fun OrderSyncTaskService.createInitializedManager(
    context: Context,
    config: SyncLocalDeviceConfig,
    shopScopeToken: ShopDataScopeToken,
    initialPeers: List<SyncPeer>,
): MasterSlaveSyncManager {
    // The security providers are lambdas, so they read the credentials store each time the manager
    // calls them rather than once here; knownAddresses keeps only the usable addresses of the
    // initial peers.
    val manager = SyncManagerFactory.createLanManager(
        config = LanSyncConfig(broadcastPort = config.lanBroadcastPort, tcpPort = config.lanTcpPort),
        knownAddresses = { initialPeers.map { it.location.address }.filter(LanLocationMetadata::isUsableAddress) },
        businessSecurityProvider = { businessTransportSecurity(shopScopeToken, control = false) },
        controlSecurityProvider = { businessTransportSecurity(shopScopeToken, control = true) },
    )
    val store = SyncLocalConfigStore(context)
    try {
        // One security value feeds both masterDataVersion and businessHmacKeyId, so the request
        // carries a version and key id from the same read.
        val security = businessTransportSecurity(shopScopeToken, control = false)
        manager.autoInitialize(
            SyncAutoInitRequest(
                sn = config.sn,
                shopId = shopScopeToken.shopId,
                displayName = config.displayName,
                deviceType = config.deviceType,
                channelType = config.channelType,
                localLocation = buildLocalLocation(config),
                kdsWorkResponsibilities = resolveLocalKdsResponsibilities(context, config),
                kdsBoundStallIds = resolveLocalKdsBoundStallIds(context, config),
                capabilities = SyncDeviceCapabilities.CURRENT,
                businessProtocolVersion = com.selvero.xyxpos.sync.core.BusinessDataTransportAuthenticator.PROTOCOL_VERSION,
                masterDataVersion = security.masterDataVersion,
                businessHmacKeyId = security.keyId,
                persistedMasterState = store.loadMasterState(shopScopeToken.shopId),
                appVersion = appVersionName(context),
            ),
            OrderSyncEventListener(manager),
            initialPeers,
        )
    } catch (e: Throwable) {
        // Any Throwable, errors included, is passed to releaseAfterFailure with a label naming the
        // SN and token.
        managerReleases.releaseAfterFailure(manager, "create sn=${config.sn} token=$shopScopeToken", e)
    }
    return manager
}

/**
 * A missing package or a null versionName both give a blank version.
 */
private fun appVersionName(context: Context): String =
    runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()

/** Makes [manager] the published one for [shopScopeToken] and announces the local role. */
internal fun OrderSyncTaskService.publishInitializedManager(
    context: Context,
    manager: MasterSlaveSyncManager,
    config: SyncLocalDeviceConfig,
    shopScopeToken: ShopDataScopeToken,
) {
    // Checked first, so a shop change since the token was captured stops publication before any
    // field is written.
    ShopDataScope.requireUnchanged(shopScopeToken)
    // The fields describing the manager are set before syncManager itself; the host provider is
    // then reinstalled and the local state published.
    applicationContext = context.applicationContext
    localConfig = config
    syncManagerShopId = shopScopeToken.shopId
    syncManagerBindingGeneration = shopScopeToken.generation
    syncManager = manager
    OrderSyncBridge.isHostProvider = { currentLocalIsHost() == true }
    publishLocalRuntimeState(manager)
    CoreLogger.i(OrderSyncTaskService.TAG, "同步管理器已发布 sn=${config.sn} type=${config.deviceType} token=$shopScopeToken")
}

/** Publishes the local role of [manager] to the runtime state flow and the order bridge. */
internal fun OrderSyncTaskService.publishLocalRuntimeState(manager: MasterSlaveSyncManager) {
    // A manager that is no longer the published one is ignored, so a late callback from a released
    // manager cannot overwrite the state flow.
    if (syncManager !== manager) return
    val state = currentLocalRuntimeState()
    runtimeLocalStateFlow.value = state
    // Without a role decision, only the state flow is updated and the bridge is not notified.
    val decision = manager.latestRoleDecision ?: return
    // Signage that takes advertisements from the host also restores the shop time zone they carry.
    hostAdvertisementReceiver = decision.localProfile.receivesHostAdvertisements()
    val isHost = decision.localProfile.isHost
    OrderSyncBridge.notifyLocalRoleChanged(
        isHost = isHost,
        isPos = decision.localProfile.deviceType == SyncDeviceType.POS,
        masterConnected = if (isHost == false) decision.selectedMasterPeer != null else null,
        localVersion = decision.localProfile.appVersion,
        masterVersion = decision.selectedMasterPeer?.profile?.appVersion,
        requiresMasterConnection = decision.localProfile.deviceType != SyncDeviceType.AD_DISPLAY,
        discoveryConfirmed = decision.discoveryConfirmed,
    )
}

/** Releases the published manager; a failed release is retried with the next one. Holds initMutex. */
internal fun OrderSyncTaskService.releaseManagerLocked() {
    // The fields are cleared before the release, so publishLocalRuntimeState calls for the old
    // manager already return early at its identity check.
    val manager = syncManager
    syncManager = null
    syncManagerShopId = null
    syncManagerBindingGeneration = null
    runtimeLocalStateFlow.value = null
    // These fields are reset under masterCommunicationLock, the lock resetRecoveryState also takes
    // for its shared fields.
    synchronized(masterCommunicationLock) {
        currentMasterCommunicationSn = null
        currentMasterCommunicationConnected = false
        currentMasterSnapshotReady = false
    }
    // releaseAndRetry is called even when manager is null; the label reads localConfig, which is
    // why callers clear localConfig only after this returns.
    managerReleases.releaseAndRetry(manager, "release sn=${localConfig?.sn}")
    // The bridge's role state is cleared only when a manager was actually published.
    if (manager != null) OrderSyncBridge.clearLocalRoleState()
}

/** Answers LAN discovery for this device while no manager runs, so an unassigned device can be found. */
internal suspend fun OrderSyncTaskService.ensureStandaloneDiscoveryResponder() {
    val context = applicationContext ?: return
    val token = ShopDataScope.captureTokenOrNull() ?: return
    // syncManager is checked under initMutex, so a responder is not opened while a manager is
    // published under the same lock.
    initMutex.withLock {
        if (syncManager != null) return
        val config = loadEditableLocalConfig(context)
        // An existing responder is reused as it was built; only a new one takes its broadcast and
        // TCP ports from the current config.
        val responder = standaloneDiscoveryResponder ?: LanDiscoveryResponder(
            LanSyncConfig(broadcastPort = config.lanBroadcastPort, tcpPort = config.lanTcpPort)
        ).also { standaloneDiscoveryResponder = it }
        // isHost is null and businessReady is false, so the device is advertised without a role
        // and as not ready for business traffic.
        val profile = SyncDeviceProfile(
            sn = config.sn,
            shopId = token.shopId,
            displayName = config.displayName,
            isHost = null,
            deviceType = config.deviceType,
            capabilities = SyncDeviceCapabilities.CURRENT,
            businessReady = false,
            appVersion = appVersionName(context),
        )
        // When open fails, the responder is dropped and closed, so the next call builds a fresh
        // one.
        if (!responder.open(profile, buildLocalLocation(config))) {
            standaloneDiscoveryResponder = null
            responder.close()
        }
    }
}

/** Holds initMutex. */
internal fun OrderSyncTaskService.closeStandaloneDiscoveryResponderLocked() {
    // The field is cleared before close, so it never points at a closed responder.
    val responder = standaloneDiscoveryResponder ?: return
    standaloneDiscoveryResponder = null
    responder.close()
}

/** A one-off scan with [config] when no manager runs for it; the scanning manager is released after. */
internal suspend fun OrderSyncTaskService.discoverPeersWithTemporaryConfig(
    context: Context,
    config: SyncLocalDeviceConfig,
    scopeToken: ShopDataScopeToken,
): List<SyncPeer> = withContext(Dispatchers.IO) {
    // This scan manager gets no known addresses and no control security provider, unlike
    // createInitializedManager.
    val manager = SyncManagerFactory.createLanManager(
        config = LanSyncConfig(broadcastPort = config.lanBroadcastPort, tcpPort = config.lanTcpPort),
        businessSecurityProvider = { businessTransportSecurity(scopeToken, control = false) },
    )
    try {
        manager.autoInitialize(
            SyncAutoInitRequest(
                sn = config.sn,
                shopId = scopeToken.shopId,
                displayName = config.displayName,
                deviceType = config.deviceType,
                channelType = config.channelType,
                localLocation = buildLocalLocation(config),
                capabilities = SyncDeviceCapabilities.CURRENT,
                appVersion = appVersionName(context),
            ),
        )
        // The peers from refreshPeers are the block's result; finally releases the scan manager
        // whether the scan returned or threw.
        manager.refreshPeers()
    } finally {
        managerReleases.releaseAndRetry(manager, "temporary scan sn=${config.sn}")
    }
}

/**
 * Remembers the peers found by a scan (online store and KDS registry) and returns the business
 * peers among them.
 */
internal fun OrderSyncTaskService.recordDiscoveredPeers(context: Context, peers: List<SyncPeer>): List<SyncPeer> {
    val localSn = currentLocalSn()
    // Blank SNs and this device's own SN are dropped; for example peers with SNs [local, "B"]
    // leave only "B".
    val remote = peers.filter { it.profile.sn.isNotBlank() && it.profile.sn != localSn }
    remote.forEach { peer ->
        runCatching { com.selvero.xyxpos.core.device.CoreDeviceOnlineStore.markDeviceOnline(context, peer.profile.sn) }
            .onFailure { CoreLogger.w(OrderSyncTaskService.TAG, "记录在线设备失败 sn=${peer.profile.sn} ${it.message}") }
        runCatching { registerKdsPeerWork(context, peer) }
    }
    // Fired once after the loop, even when no remote peer was found.
    com.selvero.xyxpos.core.device.CoreDeviceDirectory.notifyChanged()
    return remote
}

/**
 * Stops the runtime for a shop change: the assignment step clears the stored config, discovery and
 * the manager stop, and the recovery state is dropped. Every step runs even when another fails.
 */
internal suspend fun OrderSyncTaskService.resetRuntimeForScopeChange(
    reason: String,
    expectedBindingGeneration: Long,
    validatePreparation: () -> Unit,
    clearAssignment: () -> Boolean,
) {
    // The whole reset runs under initMutex; if validatePreparation throws, the exception leaves
    // before any reset step runs.
    initMutex.withLock {
        ShopDataScope.withUnchangedBindingGeneration(expectedBindingGeneration) { validatePreparation() }
        CoreLogger.i(OrderSyncTaskService.TAG, "重置同步运行态 reason=$reason generation=$expectedBindingGeneration")
        resetSyncRuntime(
            clearAssignment = clearAssignment,
            closeDiscovery = { closeStandaloneDiscoveryResponderLocked() },
            releaseManager = {
                releaseManagerLocked()
                localConfig = null
            },
            clearRecoveryState = { resetRecoveryState() },
            failed = { step, error -> CoreLogger.e(OrderSyncTaskService.TAG, "同步运行态重置失败 step=$step reason=$reason", error) },
        )
    }
}

/**
 * Drops every recovery and master-data tracking structure; this is the reset step
 * resetRuntimeForScopeChange runs.
 */
internal fun OrderSyncTaskService.resetRecoveryState() {
    replicaHeartbeatRecovery.reset()
    roleDataConvergenceRecovery.reset()
    servingRoleRecovery.reset()
    mutationPublicationRecoveries.clear()
    initializedMasterDataPeerSns.clear()
    pendingMasterDataTaskTargets.clear()
    // Pending ack timeout jobs are cancelled before the map is cleared, so none can fire after the
    // reset.
    masterDataAckTimeoutJobs.values.forEach { it.cancel() }
    masterDataAckTimeoutJobs.clear()
    // Retaining an empty set removes every tracked device from the heartbeat tracker.
    deviceHeartbeatTracker.retainDevices(emptySet())
    devicePresenceSnapshotPublisher.reset()
    // Cleared under masterCommunicationLock, as releaseManagerLocked does for the fields it
    // shares.
    synchronized(masterCommunicationLock) {
        completedAuthoritativeCopyScope = null
        completedAuthoritativeCopySession = null
    }
}

/** Device type codes are the backend's (BackendDeviceType values, e.g. SERVER), matched without case. */
internal fun OrderSyncTaskService.toSyncDeviceTypeOrNull(code: String?): SyncDeviceType? =
    code.orEmpty().toSyncDeviceTypeOrNull()
