/*
 * Runs one process-wide object that holds the live LAN sync runtime: the running
 * MasterSlaveSyncManager, the shop id and binding generation it was built for, its local config,
 * and a supervised IO coroutine scope. A manager counts as usable only while that shop id and
 * generation match the current ShopDataScope token. boundManager, controlRequestContext,
 * captureDeviceControlRequest and resolveOrderMutationAuthority all repeat that match, so a
 * manager from an earlier binding is ignored. Most public calls first resolve a shop token,
 * database or control context, then delegate with those values fixed. initialize must run before
 * the message bus has handlers, and later calls to it only refresh the stored context.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import androidx.room.InvalidationTracker
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.BusinessMessageType.*
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.SyncManagerFactory
import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanDiscoveryResponder
import com.selvero.xyxpos.sync.device.DeviceShopObservationQueue
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.message.BusinessMessageEndpoint
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.message.toBusinessEndpoint
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncLocalRuntimeState
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.SyncRuntimeReadContext
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseRegistry
import com.selvero.xyxpos.sync.payment.RoomOrderPaymentSessionLeasePersistence
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatTracker
import com.selvero.xyxpos.sync.presence.DevicePresenceSnapshotPublisher
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchange
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Returns true for exactly the six listed types; any other BusinessMessageType, including one not
 * named here, gets false, so a type must be listed here to be treated this way.
 */
internal fun BusinessMessageType.usesBusinessKeyAsStableMessageId(): Boolean = when (this) {
    GOODS_CHANGED,
    ROLE_PERMISSIONS_CHANGED,
    ORDER_REMARK_CHANGED,
    HELD_ORDER_DELETED,
    TABLE_CLEAR_SETTINGS_CHANGED,
    BUSINESS_DATA_RESET -> true
    else -> false
}

/**
 * 局域网主从同步引擎的门面。
 *
 * It owns the running [MasterSlaveSyncManager] for the bound shop, the business message bus and
 * the state that the `OrderSyncTaskService*` parts and handlers share. The other members live in
 * the files beside this one, grouped by concern, as extensions on this object.
 */
object OrderSyncTaskService {
    /**
     * Used as the log tag throughout and to build the failure handler of the shared scope.
     */
    internal const val TAG = "OrderSyncTaskService"

    // ── Runtime binding ────────────────────────────────────────────────────
    @Volatile
    internal var applicationContext: Context? = null

    /** The running manager; published only after it was built for [syncManagerShopId]. */
    @Volatile
    internal var syncManager: MasterSlaveSyncManager? = null

    /**
     * Paired with syncManagerBindingGeneration and compared with the shopId and generation of the
     * current ShopDataScope token. A manager whose pair no longer matches is treated as unbound
     * even while syncManager still points at it.
     */
    @Volatile
    internal var syncManagerShopId: Long? = null

    /**
     * Stays null while no manager is bound; currentLocalRuntimeState then returns null.
     */
    @Volatile
    internal var syncManagerBindingGeneration: Long? = null

    /** The config the running manager was built from. */
    @Volatile
    internal var localConfig: SyncLocalDeviceConfig? = null

    /** Serialises manager creation, release and location updates. */
    internal val initMutex = Mutex()

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings or the scope itself.
     * Uncaught failures of launched jobs go to the handler built from CoreCoroutineFailures with
     * TAG. Nothing here cancels the scope, so it lives as long as the process.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG))

    /**
     * Flips to true only once; compareAndSet lets exactly one initialize call install ports,
     * handlers and background work, even under concurrent calls.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Closed inside initMutex by abandonBusinessExecution, just before the manager is released.
     */
    @Volatile
    internal var standaloneDiscoveryResponder: LanDiscoveryResponder? = null

    /**
     * Each release calls release() on the manager; a thrown failure goes to the failed callback,
     * which logs it with its context instead of passing it on.
     */
    internal val managerReleases = SyncRuntimeReleaseRecovery<MasterSlaveSyncManager>(
        release = { it.release() },
        failed = { context, error -> CoreLogger.e(TAG, "同步管理器释放失败 context=$context", error) },
    )

    /**
     * Starts as null, and runtimeLocalState filters nulls, so collectors receive nothing until a
     * non-null state is set; as a StateFlow it also skips values equal to the current one.
     */
    internal val runtimeLocalStateFlow = MutableStateFlow<SyncLocalRuntimeState?>(null)

    /** Local runtime state, once a manager has published a role. */
    val runtimeLocalState: Flow<SyncLocalRuntimeState> = runtimeLocalStateFlow.filterNotNull()

    /** Progress (0..1) of the database bootstrap from the master, null while none runs. */
    val databaseBootstrapProgress: StateFlow<Float?> get() = DatabaseBootstrapExchange.progress

    // ── Business messages ─────────────────────────────────────────────────
    internal val businessOutboxReplayWakeup = BusinessOutboxReplayWakeup()

    /**
     * Built lazily on first use, for example by registerBusinessMessageHandler or by an incoming
     * message in handleIncomingMessage.
     */
    internal val businessMessageManager: BusinessMessageManager by lazy {
        // Every provider is a lambda evaluated at each use, so the manager sees the syncManager,
        // local sn, shop, config and versions current at that moment. The endpoint falls back to
        // UNKNOWN without a config or device type. Both versions fall back to 0 when no shop is
        // current. Persisting a reliable message wakes the outbox replay.
        BusinessMessageManager(
            syncManagerProvider = { syncManager },
            localSnProvider = { currentLocalSn() },
            localShopIdProvider = { ShopDataScope.currentShopIdOrNull() },
            localShopTokenProvider = { ShopDataScope.captureToken() },
            localEndpointProvider = {
                localConfig?.deviceType?.toBusinessEndpoint() ?: BusinessMessageEndpoint.UNKNOWN
            },
            localMasterDataVersionProvider = {
                ShopDataScope.currentShopIdOrNull()?.let(MasterDataVersionStore::localRevision) ?: 0L
            },
            minimumRequestVersionProvider = {
                ShopDataScope.currentShopIdOrNull()?.let(MasterDataVersionStore::minimumRequestVersion) ?: 0L
            },
            onReliableMessagePersisted = { businessOutboxReplayWakeup.request() },
        )
    }

    /**
     * Holds one handler; a later registration replaces the earlier one.
     */
    @Volatile
    private var deviceUnbindNoticeHandler: (() -> Unit)? = null

    /** Handles device control actions that the sync engine itself does not serve. */
    @Volatile
    var deviceControlRequestHandler: (suspend (String, String, JSONObject, DeviceControlRequestContext) -> JSONObject)? = null

    /** Told about control contexts whose master changed, so their reservations can be released. */
    @Volatile
    var deviceControlRecoveryListener: ((DeviceControlRequestContext) -> Unit)? = null

    /**
     * Each key is a shop token with a string, and each value is the manager, token and peer it
     * arrived with. The queue gets the key's token to compare with the current binding and the
     * value's manager to compare with syncManager. Each value is consumed by a new
     * DeviceShopObservationHandler. A failure is logged with the peer sn.
     */
    internal val deviceShopObservations = DeviceShopObservationQueue<Pair<ShopDataScopeToken, String>, Triple<MasterSlaveSyncManager, ShopDataScopeToken, SyncPeer>>(
        scope = scope,
        bindingToken = { it.first },
        currentBinding = { ShopDataScope.captureTokenOrNull() },
        runtimeOwner = { it.first },
        currentRuntimeOwner = { syncManager },
        consume = { DeviceShopObservationHandler().handle(it) },
        failed = { value, error -> CoreLogger.e(TAG, "设备门店观察处理失败 peer=${value.third.profile.sn}", error) },
    )

    /**
     * Built the same way as deviceShopObservations, but each value is destructured into manager,
     * token and notice for handleDeviceMembershipNotice. A failure is logged with the notice's
     * source sn.
     */
    internal val membershipNotices = DeviceShopObservationQueue<Pair<ShopDataScopeToken, String>, Triple<MasterSlaveSyncManager, ShopDataScopeToken, BusinessMessage>>(
        scope = scope,
        bindingToken = { it.first },
        currentBinding = { ShopDataScope.captureTokenOrNull() },
        runtimeOwner = { it.first },
        currentRuntimeOwner = { syncManager },
        consume = { (manager, token, notice) -> handleDeviceMembershipNotice(notice, manager, token) },
        failed = { value, error -> CoreLogger.e(TAG, "设备成员通知处理失败 source=${value.third.sourceSn}", error) },
    )

    // ── Presence ──────────────────────────────────────────────────────────
    internal val deviceHeartbeatTracker = DeviceHeartbeatTracker()
    internal val devicePresenceSnapshotPublisher = DevicePresenceSnapshotPublisher()
    /**
     * Allows at most four concurrent holders; a fifth acquire suspends until one of them releases.
     */
    internal val membershipSendSlots = Semaphore(4)

    // ── Master communication (replica side) ───────────────────────────────
    internal val masterCommunicationLock = Any()
    /**
     * currentConnectedMasterSn reads this sn and the connected flag together inside
     * masterCommunicationLock, so the pair it sees is consistent only when writers change both
     * under that lock.
     */
    @Volatile internal var currentMasterCommunicationSn: String? = null
    @Volatile internal var currentMasterCommunicationConnected: Boolean = false
    @Volatile internal var currentMasterSnapshotReady: Boolean = false
    @Volatile internal var completedAuthoritativeCopyScope: Any? = null
    @Volatile internal var completedAuthoritativeCopySession: Any? = null

    /** True on a host that takes advertisement data (and the shop time zone) from a peer. */
    @Volatile
    internal var hostAdvertisementReceiver: Boolean = false

    // ── Recovery ──────────────────────────────────────────────────────────
    internal val replicaHeartbeatRecovery = RoleDataConvergenceRecovery()
    /**
     * Used by scheduleRoleRecovery, which keys each run by the shop token joined with the role
     * convergence key.
     */
    internal val roleDataConvergenceRecovery = RoleDataConvergenceRecovery()
    internal val servingRoleRecovery = RoleDataConvergenceRecovery()
    internal val mutationPublicationRecoveries = ConcurrentHashMap<Pair<Any, Any>, RoleDataConvergenceRecovery>()
    internal val replicaResetMutex = Mutex()
    internal val orderRequiredMarkerObserverLock = Any()
    @Volatile internal var orderRequiredMarkerObserver: InvalidationTracker.Observer? = null
    internal val orderRequiredMarkerWakeups = ConcurrentHashMap<CoreRoomDatabase, Job>()

    // ── Payment, master data and device type exchanges ───────────────────
    internal val paymentSessionLeaseRegistry = OrderPaymentSessionLeaseRegistry(RoomOrderPaymentSessionLeasePersistence)
    /**
     * Comes from ConcurrentHashMap.newKeySet, so concurrent adds and lookups from several
     * coroutines need no extra lock.
     */
    internal val initializedMasterDataPeerSns: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val pendingMasterDataTaskTargets = ConcurrentHashMap<String, MasterDataTransferKey>()
    internal val masterDataAckTimeoutJobs = ConcurrentHashMap<String, Job>()
    internal val pendingDeviceTypeChanges = ConcurrentHashMap<com.selvero.xyxpos.sync.core.DeviceTypeChangeWaitKey, com.selvero.xyxpos.sync.core.DeviceTypeChangeWait>()
    internal val manualStoreReceipts = ConcurrentHashMap<ManualStoreReceiptKey, ManualStoreReceipt>()
    internal val manualStoreReceiptWaiters = ConcurrentHashMap<ManualStoreReceiptKey, ManualStoreReceipt>()

    /**
     * limitedParallelism(1) runs at most one task at a time on this dispatcher while still using
     * IO threads, so work dispatched here executes one after another.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    internal val manualStoreTransferDispatcher = Dispatchers.IO.limitedParallelism(1)

    // ── Start ─────────────────────────────────────────────────────────────

    /**
     * Starts the engine once per process: installs the sync side of every [OrderSyncBridge] port
     * and core command hook, registers the business message handlers, and launches the background
     * loops. The manager itself is built by the first-frame start (or at once when [awaitManager]
     * is true) from the saved local config.
     */
    fun initialize(context: Context, awaitManager: Boolean) {
        // Set before the once-only check, so every call, even a repeated one, stores the latest
        // application context; the application context avoids holding an activity.
        applicationContext = context.applicationContext
        // Only the first caller continues. Later callers return here, so a later awaitManager =
        // true does not wait for a manager.
        if (!initialized.compareAndSet(false, true)) return
        installBridgePorts()
        registerBusinessMessageHandlers()
        startBackgroundWork(context.applicationContext)
        if (awaitManager) {
            // runBlocking holds the calling thread until ensureManager finishes on the IO
            // dispatcher, so the manager exists when initialize returns.
            runBlocking(Dispatchers.IO) { ensureManager() }
        }
    }

    fun registerBusinessMessageHandler(type: BusinessMessageType, handler: BusinessMessageHandler) {
        // Forces creation of the lazy businessMessageManager if it does not exist yet.
        businessMessageManager.registerHandler(type, handler)
    }

    /** The handler runs when a DEVICE_UNBOUND notice for this device is applied. */
    fun registerDeviceUnbindNoticeHandler(handler: () -> Unit) {
        deviceUnbindNoticeHandler = handler
    }

    internal fun notifyDeviceUnbound() {
        // Does nothing while no handler has been registered.
        deviceUnbindNoticeHandler?.invoke()
    }

    // ── Local identity and runtime reads ──────────────────────────────────

    fun currentLocalSn(): String =
        localConfig?.sn?.takeIf { it.isNotBlank() }
            ?: applicationContext?.let { DeviceIdentifierUtils.getDeviceSn(it) }.orEmpty()

    /**
     * Returns an empty string, not null, while no config is loaded.
     */
    fun currentLocalDisplayName(): String = localConfig?.displayName.orEmpty()

    /**
     * Falls back to the saved store, so a device type can be read before any manager runs. Returns
     * null when neither source has one or no context has been stored yet.
     */
    fun currentLocalDeviceType(): SyncDeviceType? =
        localConfig?.deviceType ?: applicationContext?.let { SyncLocalConfigStore(it).loadDeviceTypeOrNull() }

    /** Null while no role is published; a null host state means unknown. */
    fun currentLocalIsHost(): Boolean? = boundManager()?.latestRoleDecision?.localProfile?.isHost

    /**
     * Returns null unless a manager is bound to the current shop and the config, shop id and
     * generation are all set.
     */
    fun currentLocalRuntimeState(): SyncLocalRuntimeState? {
        val manager = boundManager() ?: return null
        val config = localConfig ?: return null
        val shopId = syncManagerShopId ?: return null
        val generation = syncManagerBindingGeneration ?: return null
        val decision = manager.latestRoleDecision
        val isHost = decision?.localProfile?.isHost
        // masterRevision prefers the selected master's masterSinceMillis, then this device's own
        // value only while it is host, and otherwise 0. For example, a replica with no selected
        // master reports 0 even if its own profile carries a value.
        return SyncLocalRuntimeState(
            shopId = shopId,
            bindingGeneration = generation,
            sn = config.sn,
            displayName = config.displayName,
            deviceType = config.deviceType,
            isHost = isHost,
            roleReady = decision?.ready == true,
            serviceOnline = when (isHost) {
                // A host is always online for its own service.
                true -> true
                // A replica is online only while a connected master sn is known.
                false -> currentConnectedMasterSn() != null
                // While the role is unknown, online state is unknown too.
                null -> null
            },
            masterRevision = decision?.selectedMasterPeer?.profile?.masterSinceMillis
                ?: decision?.localProfile?.masterSinceMillis?.takeIf { isHost == true }
                ?: 0L,
        )
    }

    /** SNs of devices reachable right now: confirmed by heartbeat or by a direct probe, plus this one. */
    fun currentOnlineSns(): Set<String> = buildSet {
        // The local sn is added only when it is not blank; the set removes duplicates, so a device
        // confirmed both by probe and by heartbeat counts once.
        currentLocalSn().takeIf { it.isNotBlank() }?.let(::add)
        addAll(directlyReachableDevices())
        addAll(deviceHeartbeatTracker.communicationConfirmedSns())
    }

    /**
     * Returns an empty set while no manager is bound to the current shop.
     */
    fun directlyReachableDevices(): Set<String> = boundManager()?.directlyReachableDeviceSns().orEmpty()

    /** The master this replica currently talks to, or null while disconnected. */
    fun currentConnectedMasterSn(): String? = synchronized(masterCommunicationLock) {
        // Returns null when an sn is stored but the connected flag is false.
        currentMasterCommunicationSn?.takeIf { currentMasterCommunicationConnected }
    }

    /** True when [sn] is the master the published role names (this device when it is host). */
    fun isCurrentMasterDevice(sn: String?): Boolean {
        // Null or blank input never matches, even when no master is known.
        if (sn.isNullOrBlank()) return false
        val decision = boundManager()?.latestRoleDecision ?: return false
        // A selected master peer wins. Otherwise this device counts only when its profile says
        // host, so a replica with no selected peer, or a null host flag, yields null and the check
        // fails.
        val masterSn = decision.selectedMasterPeer?.profile?.sn
            ?: decision.localProfile.sn.takeIf { decision.localProfile.isHost == true }
        return masterSn == sn
    }

    /** The current leader fence, which device directory reads are checked against. */
    fun deviceDirectoryLeader(): SyncLeaderFenceToken? = boundManager()?.currentRoleCoordinatorToken()

    fun readLocalRuntimeSnapshot(): SyncRuntimeSnapshot = buildRuntimeSnapshot()

    suspend fun loadRuntimeSnapshot(context: Context): SyncRuntimeSnapshot = RuntimeSnapshotLoader(context).invoke()

    /**
     * Passes the device default display name for the store to use; this call does not touch
     * localConfig or the running manager.
     */
    fun loadEditableLocalConfig(context: Context): SyncLocalDeviceConfig =
        SyncLocalConfigStore(context.applicationContext).load(DeviceIdentifierUtils.defaultDeviceDisplayName())

    /** Saves [config] as the committed local config and (re)starts the manager with it. */
    suspend fun applyLocalConfig(
        context: Context,
        config: SyncLocalDeviceConfig,
        expectedShopToken: ShopDataScopeToken? = null,
    ): SyncRuntimeSnapshot = applyLocalConfigInternalBody(context, expectedShopToken, config, persistConfig = true)

    /** Starts the manager from a config that must already be the committed one. */
    suspend fun restoreCommittedLocalConfig(
        context: Context,
        config: SyncLocalDeviceConfig,
        expectedShopToken: ShopDataScopeToken?,
    ): SyncRuntimeSnapshot = applyLocalConfigInternalBody(context, expectedShopToken, config, persistConfig = false)

    suspend fun discoverPeersSnapshot(
        context: Context,
        explicitConfig: SyncLocalDeviceConfig? = null,
    ): SyncRuntimeSnapshot = discoverPeersSnapshotBody(context, explicitConfig)

    /** Scans the LAN now; the found peers are reported as the targets that answered. */
    suspend fun refreshSyncPeersNow(context: Context): BusinessMessageDispatchResult {
        // Runs a full peer discovery, then reduces the peers to distinct sns.
        val snapshot = discoverPeersSnapshot(context)
        val sns = snapshot.peers.map { it.profile.sn }.distinct()
        // The same list goes in as both the targets and the answered targets, with no failures.
        // For example, peers A, A and B give [A, B] for both.
        return BusinessMessageDispatchResult("", sns, sns, emptyList())
    }

    /**
     * The package-level function is named in full; inside this object an unqualified call would
     * resolve to this member and call itself.
     */
    suspend fun refreshLocalLanLocation(): Boolean = com.selvero.xyxpos.sync.order.refreshLocalLanLocation()

    fun resolveLocalLanAddress(): String = resolveLanAddress()

    /**
     * Runs on IO and uses syncManager directly, not boundManager.
     */
    suspend fun verifyDevicePresence(sn: String): SyncPeer = kotlinx.coroutines.withContext(Dispatchers.IO) {
        // requireNotNull throws IllegalArgumentException with MASTER_UNAVAILABLE when no manager
        // exists.
        requireNotNull(syncManager) { "MASTER_UNAVAILABLE" }.probeDevicePresence(sn)
    }

    /**
     * Qualified in full for the same reason as refreshLocalLanLocation, so the call reaches the
     * package-level function.
     */
    fun forgetDeviceRuntime(sn: String) = com.selvero.xyxpos.sync.order.forgetDeviceRuntime(sn)

    suspend fun resetForShopRebind(
        context: Context,
        expectedGeneration: Long,
        validatePreparation: () -> Unit = {},
    ) = resetForShopRebindTask(context, expectedGeneration, validatePreparation)

    suspend fun resetForDeviceUnbind(
        context: Context,
        shopId: Long,
        expectedGeneration: Long,
        validatePreparation: () -> Unit = {},
    ) = resetForDeviceUnbindTask(context, shopId, expectedGeneration, validatePreparation)

    /**
     * Leaves a shop whose device was blocked by the authoritative check: no sync work may run on
     * for it, so the manager and discovery stop and pending publications are dropped.
     */
    suspend fun abandonBusinessExecution(
        databaseProvider: (ShopDataScopeToken) -> CoreRoomDatabase,
        shopScopeToken: ShopDataScopeToken,
    ) {
        // The token is checked before anything is stopped; if the check throws, the manager and
        // discovery keep running.
        ShopDataScope.requirePublishedBinding(shopScopeToken)
        databaseProvider(shopScopeToken)
        // The discovery responder and the manager are stopped within a single hold of initMutex,
        // so no manager start can run between the two steps.
        initMutex.withLock {
            closeStandaloneDiscoveryResponderLocked()
            releaseManagerLocked()
        }
        // Pending approval publications are cancelled and recovery state is reset only after the
        // lock is released.
        OrderApprovalPublicationCoordinator.cancelAll()
        resetRecoveryState()
        CoreLogger.i(TAG, "已停止失效设备的同步执行 token=$shopScopeToken")
    }

    // ── Device control ────────────────────────────────────────────────────

    /** Captures a control context on the running manager for [expectedShopToken] (or the current shop). */
    fun captureDeviceControlRequest(expectedShopToken: ShopDataScopeToken? = null): DeviceControlRequestContext {
        // Falls back to the current shop token, then checks that the token is still unchanged.
        val token = expectedShopToken ?: ShopDataScope.captureToken()
        ShopDataScope.requireUnchanged(token)
        // The manager must match both the shop id and the generation of the token; otherwise the
        // call throws, unlike publishedDeviceControlRequest, which returns null.
        val manager = syncManager?.takeIf {
            syncManagerShopId == token.shopId && syncManagerBindingGeneration == token.generation
        } ?: throw IllegalStateException("MASTER_UNAVAILABLE token=$token")
        return requireControlRequestContext(manager, token)
    }

    /** The context of the published manager, or null while none is bound to the current shop. */
    fun publishedDeviceControlRequest(): DeviceControlRequestContext? = syncManager?.let(::controlRequestContext)

    /** Sends a control action to [masterSn] and waits for its reply body. */
    suspend fun requestDeviceControl(
        masterSn: String,
        action: String,
        body: JSONObject,
        context: DeviceControlRequestContext,
        timeoutMillis: Long? = null,
    ): JSONObject = requestDeviceControl(context, masterSn, action, body, timeoutMillis)

    /**
     * The token is checked once at capture time and again inside every later validation.
     */
    fun captureRuntimeReadContext(expectedToken: ShopDataScopeToken): SyncRuntimeReadContext {
        ShopDataScope.requireUnchanged(expectedToken)
        val manager = boundManager()
        val config = localConfig
        // The closure captures the manager and config as they were at capture. It compares the
        // manager by identity and the config by equality, so any manager swap, or a different
        // config, fails later reads. A null manager at capture stays valid only while none is
        // bound.
        val validate = {
            ShopDataScope.requireUnchanged(expectedToken)
            check(boundManager() === manager && localConfig == config) { "同步运行态已变化 token=$expectedToken" }
        }
        // requireCurrent runs once before returning, so a context that is already stale throws
        // here rather than at first use.
        return SyncRuntimeReadContext(expectedToken, validate).also { it.requireCurrent() }
    }

    // ── Master switch ─────────────────────────────────────────────────────

    /** Commits a switch proposed from this device (first master when no master is serving). */
    suspend fun commitMasterSwitch(
        targetSn: String,
        controlRequest: DeviceControlRequestContext,
        database: CoreRoomDatabase,
    ): SyncLeaderFenceToken {
        // The context is checked first, then the database must be the very instance
        // CoreDatabaseManager currently returns.
        controlRequest.requireCurrent()
        check(database === CoreDatabaseManager.getDatabase()) { "切主数据库已变化" }
        // With no coordinator token yet, meaning no master has been elected, the commit is treated
        // as the first proposal.
        val firstProposal = controlRequest.manager.currentRoleCoordinatorToken() == null
        return commitMasterSwitchInternal(controlRequest, targetSn, firstProposal, approvedFence = null)
    }

    /** Commits a switch that the previous master already approved with [approvedFence]. */
    suspend fun commitMasterSwitch(
        targetSn: String,
        controlRequest: DeviceControlRequestContext,
        approvedFence: SyncLeaderFenceToken?,
    ): SyncLeaderFenceToken = commitMasterSwitchInternal(controlRequest, targetSn, false, approvedFence)

    suspend fun abandonFirstMasterSwitch(fence: SyncLeaderFenceToken, controlRequest: DeviceControlRequestContext) =
        abandonFirstMasterSwitchBlock(controlRequest, fence)

    /** Runs [confirm] in the background under the committed leader term. */
    fun scheduleMasterSwitchMemberConfirmation(
        committed: SyncLeaderFenceToken,
        controlRequest: DeviceControlRequestContext,
        confirm: suspend (DeviceControlRequestContext) -> Unit,
    ) {
        // The background context and its manager are fixed before launching, so the job keeps
        // working against the manager current at scheduling time, not one published later.
        val background = controlRequest.forBackgroundPublication()
        val manager = background.manager
        scope.launch {
            try {
                masterSwitchMemberConfirmation(confirm, background, manager, committed)
            } catch (e: Exception) {
                // Cancellation is rethrown so the job ends as cancelled; on the JVM, coroutine
                // cancellation uses this same exception class. Any other failure is logged and
                // swallowed, so the caller never sees it.
                if (e is java.util.concurrent.CancellationException) throw e
                CoreLogger.e(TAG, "切主成员确认失败 fence=$committed", e)
            }
        }
    }

    // ── Business messages ─────────────────────────────────────────────────

    /**
     * Builds a business message for the current shop and hands it to the LAN. Reliable types are
     * persisted first and sent in the background.
     */
    suspend fun dispatchBusinessMessage(
        type: BusinessMessageType,
        body: String = "",
        orderId: Long? = null,
        tableId: Long? = null,
        businessKey: String? = null,
        targetSns: Set<String> = emptySet(),
        shopId: Long? = null,
        expectedShopToken: ShopDataScopeToken? = null,
        database: CoreRoomDatabase? = null,
        sourceRequest: DeviceControlRequestContext? = null,
        validateExecution: (() -> Unit)? = null,
    ): BusinessMessageDispatchResult {
        // Uses the explicit token, else the current one; it may stay null when no shop is bound.
        val token = expectedShopToken ?: ShopDataScope.captureTokenOrNull()
        // The shop id comes from the explicit shopId first, then from the token, and only then
        // from requireCurrentShopId. For example, shopId = null with a token for shop 7 gives 7.
        val expectedShopId = shopId ?: token?.shopId ?: ShopDataScope.requireCurrentShopId()
        // The resolved token becomes dispatchShopToken, while expectedShopToken is passed as given
        // and may be null. A database is supplied only when a token exists. The publication
        // context is the background form of sourceRequest.
        return dispatchBusinessMessageCore(
            validateExecution = validateExecution,
            dispatchShopToken = token,
            sourceRequest = sourceRequest,
            type = type,
            expectedShopId = expectedShopId,
            expectedShopToken = expectedShopToken,
            database = database ?: if (token != null) CoreDatabaseManager.getDatabase() else null,
            body = body,
            businessKey = businessKey,
            orderId = orderId,
            tableId = tableId,
            targetSns = targetSns,
            publicationRequest = sourceRequest?.forBackgroundPublication(),
        )
    }

    suspend fun enqueueOrderSync(database: CoreRoomDatabase, shopScopeToken: ShopDataScopeToken, orderId: Long) {
        // captureDeviceControlRequest throws when no manager is bound to the token, so nothing
        // reaches enqueueOrderSyncForOrigin in that case.
        enqueueOrderSyncForOrigin(database, orderId, captureDeviceControlRequest(shopScopeToken))
    }

    suspend fun enqueueDeviceUnbindNotice(notice: com.selvero.xyxpos.core.device.CoreDeviceUnbindNotice, token: ShopDataScopeToken) =
        EnqueueDeviceUnbindNotice(token, notice).enqueue()

    suspend fun invalidateReplicaAfterReset(message: BusinessMessage) = invalidateReplicaAfterResetBody(message)

    fun ensureVersionBarrierClosed(
        database: CoreRoomDatabase,
        expectedDatabaseIdentity: Any,
        shopId: Long,
        minimumVersion: Long,
        shopScopeToken: ShopDataScopeToken,
    ) = ensureVersionBarrierClosedBody(database, expectedDatabaseIdentity, shopId, minimumVersion, shopScopeToken)

    // ── Master data ───────────────────────────────────────────────────────

    // The enqueue members return at once; the transfer runs on the service scope.
    fun enqueueLiveMasterDataSyncToPeers(
        scopes: com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope,
        opId: String,
        token: ShopDataScopeToken?,
    ) = launchEnqueue { EnqueueMasterDataSyncToPeers(
        token,
        MasterDataTransferPurpose.LIVE_DATA_REFRESH,
        opId,
        com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode.TABLE_SNAPSHOT,
        scopes,
        FullDataDistributionReason.ADMIN_FORCED_REPAIR,
    ).enqueue() }

    /**
     * Narrows the transfer to the AD_SETTING task in ADVERTISEMENT_ONLY mode, with batchNo as its
     * operation id.
     */
    fun enqueueAdvertisementSyncToPeers(batchNo: String, token: ShopDataScopeToken?) = launchEnqueue { EnqueueMasterDataSyncToPeers(
        token,
        MasterDataTransferPurpose.LIVE_DATA_REFRESH,
        batchNo,
        com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode.ADVERTISEMENT_ONLY,
        com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScopes.forTasks(
            listOf(com.selvero.xyxpos.core.data.realdata.RealDataSyncTask.AD_SETTING)
        ),
        FullDataDistributionReason.ADMIN_FORCED_REPAIR,
    ).enqueue() }

    /**
     * The default batch number takes a fresh random UUID on every call, so separate calls never
     * share an id unless the caller passes one.
     */
    fun enqueueLiveMasterDataSyncFromMaster(
        scopes: com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope,
        tokenValue: ShopDataScopeToken?,
        sourceBatchNo: String = "live_${java.util.UUID.randomUUID()}",
    ) = launchEnqueue { EnqueueMasterDataSyncFromMaster(
        tokenValue,
        MasterDataTransferPurpose.LIVE_DATA_REFRESH,
        sourceBatchNo,
        com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode.TABLE_SNAPSHOT,
        scopes,
        FullDataDistributionReason.ADMIN_FORCED_REPAIR,
    ).enqueue() }

    /**
     * The caller gets neither a result nor an exception; a failure in the launched job goes to the
     * scope's handler and leaves the scope's other jobs running.
     */
    private fun launchEnqueue(enqueue: suspend () -> Unit) {
        scope.launch { enqueue() }
    }

    /** Copies the master's database now; a replica only. */
    suspend fun refreshAuthoritativeDatabaseFromMasterNow(
        showToastOnFailure: Boolean,
        preferredRequest: DeviceControlRequestContext? = null,
    ): BusinessMessageDispatchResult {
        // Uses the preferred context first, then the published one; with neither, it returns an
        // empty result without contacting anyone.
        val request = preferredRequest ?: publishedDeviceControlRequest() ?: return emptyBusinessMessageDispatchResult()
        val result = refreshAuthoritativeDatabaseFromMasterNow(request, request.token, true)
        // With the flag set and at least one failed sn, only a warning naming them is logged here;
        // the result is returned either way.
        if (showToastOnFailure && result.failedSns.isNotEmpty()) {
            CoreLogger.w(TAG, "主 POS 数据刷新失败 failed=${result.failedSns}")
        }
        return result
    }

    suspend fun restoreBusinessDataFromMasterNow(
        sourceSn: String,
        forceFresh: Boolean = false,
        requestContext: DeviceControlRequestContext?,
    ) = kotlinx.coroutines.withContext(Dispatchers.IO) {
        // the copy reads and writes Room; the activation page calls this from its main-thread scope
        restoreBusinessDataFromMasterTask(requestContext, sourceSn, forceFresh)
    }

    suspend fun requestHostAdvertisementNow(): BusinessMessageDispatchResult {
        // Returns an empty result while no control context is published for the current shop.
        val request = publishedDeviceControlRequest() ?: return emptyBusinessMessageDispatchResult()
        return request.requestHostAdvertisementNow(request.manager)
    }

    suspend fun requestLatestDeskDataFromMasterNow(): BusinessMessageDispatchResult =
        requestLiveMasterDataFromMasterWithRetry(
            purpose = MasterDataTransferPurpose.LIVE_DATA_REFRESH,
            syncMode = com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode.TABLE_SNAPSHOT,
            distributionScopes = com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScopes.forDeskData(),
        )

    suspend fun requestManualStoreTasks(
        tasks: List<com.selvero.xyxpos.core.data.realdata.RealDataSyncTask>,
        includeRoles: Boolean,
        source: DeviceControlRequestContext,
        waitMillis: Long,
        onResult: suspend (com.selvero.xyxpos.core.data.realdata.RealDataSyncTask?, Boolean?) -> Unit,
    ) = kotlinx.coroutines.coroutineScope {
        // coroutineScope returns only after every child coroutine started inside it has finished,
        // and it cancels the rest if one fails.
        requestManualStoreTasks(tasks, includeRoles, source, onResult, waitMillis)
    }

    suspend fun requestLocalDeviceTypeChange(body: String, token: ShopDataScopeToken?): Boolean {
        val shopToken = token ?: ShopDataScope.captureToken()
        // Capturing the control context throws before any work starts when no manager is bound to
        // shopToken.
        val origin = captureDeviceControlRequest(shopToken)
        return kotlinx.coroutines.coroutineScope {
            requestLocalDeviceTypeChange(origin, origin.manager, body, shopToken)
        }
    }

    // ── Payment sessions ──────────────────────────────────────────────────

    suspend fun acquireOrderPaymentSession(
        orderId: Long,
        sessionId: String,
        request: com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest,
        expectedShopToken: ShopDataScopeToken?,
    ): com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireResult {
        val token = expectedShopToken ?: ShopDataScope.captureToken()
        // The database is the one CoreDatabaseManager returns at call time.
        return acquireOrderPaymentSession(orderId, sessionId, token, CoreDatabaseManager.getDatabase(), request)
    }

    suspend fun releaseOrderPaymentSession(orderId: Long, sessionId: String, expectedShopToken: ShopDataScopeToken?): Boolean {
        val token = expectedShopToken ?: ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        // The release is recorded first, and the returned row then drives both the release and its
        // scheduling.
        val row = enqueueOrderPaymentSessionRelease(database, token, orderId, sessionId, currentLocalSn())
        return releaseOrderPaymentSessionAndSchedule(token, database, row, currentLocalSn())
    }

    suspend fun captureOrderPaymentTerminalSession(
        orderId: Long,
        paymentId: Long,
        token: ShopDataScopeToken,
    ): com.selvero.xyxpos.sync.payment.OrderPaymentTerminalSession? =
        captureOrderPaymentTerminalSession(token, CoreDatabaseManager.getDatabase(), orderId, paymentId)

    /**
     * A payment completed on the backend for an order this master holds a terminal session for;
     * the session is kept until the durable result is published.
     */
    suspend fun acquireExternalRealPaymentTerminalSession(
        orderId: Long,
        paymentId: Long,
        scopeToken: ShopDataScopeToken,
    ): com.selvero.xyxpos.sync.payment.OrderPaymentTerminalSession? =
        captureOrderPaymentTerminalSession(orderId, paymentId, scopeToken)

    fun releaseOrderPaymentSessionFromTerminal(
        session: com.selvero.xyxpos.sync.payment.OrderPaymentTerminalSession,
        token: ShopDataScopeToken,
    ): Boolean = releaseOrderPaymentSessionFromTerminal(token, session, CoreDatabaseManager.getDatabase())

    // ── Approvals, handover and staff sessions ───────────────────────────

    fun scheduleBackendApprovalPublication(
        context: CoreRoomDatabase,
        processId: Long,
        orderId: Long?,
        scopeToken: ShopDataScopeToken,
        recoverySource: com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource,
        broadcastOrderRefresh: Boolean,
    ) = OrderApprovalPublicationCoordinator.schedule(
        database = context,
        detailId = processId,
        orderId = orderId,
        token = scopeToken,
        originalSource = recoverySource,
        orderRevisionAlreadyAdvanced = !broadcastOrderRefresh,
    )

    suspend fun publishHandoverView(shopId: Long) = publishHandoverViewBody(shopId)

    suspend fun recordStaffLoginSession(
        session: com.selvero.xyxpos.core.data.staff.PosStaffLoginSession,
        supersededSessionIds: Set<String>,
    ) = persistStaffLoginAndLaunchClaim(session, supersededSessionIds)

    /**
     * The parameters are reordered for the delegate, and the removal time defaults to now.
     */
    suspend fun removeStaffLoginSession(
        staffId: Long,
        sessionId: String,
        sn: String,
        reason: String,
        removedAtMillis: Long = System.currentTimeMillis(),
    ) = removeStaffLoginSession(staffId, sessionId, sn, removedAtMillis, reason)

    /** Logs out the staff of this device, if any, and tells the peers; off the main thread, as the registry writes Room. */
    suspend fun logoutCurrentStaffSession(reason: String): Boolean = kotlinx.coroutines.withContext(Dispatchers.IO) { CurrentStaffLogout(reason).invoke() }

    // ── Internals shared with the parts ──────────────────────────────────

    /** The running manager, only while it is bound to the current shop binding. */
    internal fun boundManager(): MasterSlaveSyncManager? {
        // Returns null when no manager exists or no shop token is published.
        val manager = syncManager ?: return null
        val token = ShopDataScope.captureTokenOrNull() ?: return null
        // A manager built for another shop or an older generation yields null, even though
        // syncManager still holds it.
        return manager.takeIf { syncManagerShopId == token.shopId && syncManagerBindingGeneration == token.generation }
    }

    // ── Members the parts import by name ─────────────────────────────────

    internal val orderTaskImportAcks = OrderTaskImportAckRegistry()
    internal val dataTaskReceiver = com.selvero.xyxpos.sync.task.SyncDataTaskReceiver()

    /** A control context on [manager] for the current shop, or null while it is not the bound manager. */
    fun controlRequestContext(manager: MasterSlaveSyncManager): DeviceControlRequestContext? {
        // Returns null when no shop token is published.
        val token = ShopDataScope.captureTokenOrNull() ?: return null
        // Compares the argument by identity with syncManager, so a caller holding a replaced
        // manager gets null even if the shop still matches.
        if (syncManager !== manager || syncManagerShopId != token.shopId || syncManagerBindingGeneration != token.generation) {
            return null
        }
        // runCatching turns any failure while building the context into null.
        return runCatching { requireControlRequestContext(manager, token) }.getOrNull()
    }

    /**
     * Who may change orders of [expectedShopToken] right now: this device while it serves as
     * master, the selected master while this device is a ready replica, nobody otherwise.
     */
    fun resolveOrderMutationAuthority(expectedShopToken: ShopDataScopeToken): OrderMutationAuthorityMode {
        // A stale token makes this check fail; it does not yield UNAVAILABLE.
        ShopDataScope.requireUnchanged(expectedShopToken)
        // A manager bound to another shop or generation means nobody may change orders.
        val manager = syncManager?.takeIf {
            syncManagerShopId == expectedShopToken.shopId &&
                syncManagerBindingGeneration == expectedShopToken.generation
        } ?: return OrderMutationAuthorityMode.UNAVAILABLE
        val decision = manager.latestRoleDecision ?: return OrderMutationAuthorityMode.UNAVAILABLE
        // A role that is not ready grants no authority in either direction.
        if (!decision.ready) return OrderMutationAuthorityMode.UNAVAILABLE
        return when (decision.localProfile.isHost) {
            // A host has authority only while it holds its own leader fence token.
            true -> if (manager.currentLocalLeaderFenceToken() != null) {
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
            } else {
                OrderMutationAuthorityMode.UNAVAILABLE
            }
            // A replica defers to the master only while a coordinator token is known. For example,
            // a ready replica with one gets REMOTE_AUTHORITY.
            false -> if (manager.currentRoleCoordinatorToken() != null) {
                OrderMutationAuthorityMode.REMOTE_AUTHORITY
            } else {
                OrderMutationAuthorityMode.UNAVAILABLE
            }
            // An unknown host flag grants no authority.
            null -> OrderMutationAuthorityMode.UNAVAILABLE
        }
    }

    /**
     * Runs [steps] in the background, each isolated from the others' failures, for as long as
     * [manager] stays published for [token] (and, when given, the role keeps
     * [roleDataConvergenceKey]).
     */
    fun scheduleRecoverySteps(
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
        vararg steps: Pair<String, suspend () -> Unit>,
        roleDataConvergenceKey: String? = null,
    ) {
        // An empty step list returns at once without launching anything.
        if (steps.isEmpty()) return
        // validate checks that the token is unchanged and that the manager is still the same
        // instance. A replaced manager throws CancellationException so it reads as cancellation. A
        // changed role key throws the obsolete exception.
        val validate = {
            ShopDataScope.requireUnchanged(token)
            if (syncManager !== manager) {
                throw java.util.concurrent.CancellationException("同步管理器已替换 token=$token")
            }
            if (roleDataConvergenceKey != null &&
                manager.latestRoleDecision?.let(::roleDataConvergenceKey) != roleDataConvergenceKey
            ) {
                throw RoleDataConvergenceObsoleteException("恢复任期已变化 token=$token key=$roleDataConvergenceKey")
            }
        }
        // Each step is wrapped so validate runs immediately before that step, not once for the
        // whole schedule, so a change mid-run makes every later step fail its own check.
        val guarded = steps.map { (name, step) ->
            name to suspend {
                validate()
                step()
            }
        }
        scope.launch {
            // Obsolete-term and deferred failures are expected outcomes and are not logged; any
            // other failure is logged with the step name and token.
            runPeerRecoverySchedule(guarded, emptyList()) { name, error ->
                if (error !is RoleDataConvergenceObsoleteException && error !is RoleRecoveryDeferredException) {
                    CoreLogger.e(TAG, "恢复步骤失败 step=$name token=$token", error)
                }
            }
        }
    }

    /** A stable key for the role a decision describes; recovery work is bound to it. */
    fun roleDataConvergenceKey(decision: SyncRoleDecision): String {
        // Joins nine fields with "|" so that any change among them gives a new key. For example, a
        // new selected master, a new masterSinceMillis or a flip of ready all change it. A missing
        // master contributes the text "null" twice.
        val local = decision.localProfile
        val master = decision.selectedMasterPeer?.profile
        return listOf(
            local.shopId, local.sn, local.deviceType, local.isHost, local.masterSinceMillis,
            local.businessHmacKeyId, master?.sn, master?.masterSinceMillis, decision.ready,
        ).joinToString("|")
    }

    /** Converges business data to the role [decision] names: publish, persist, serve or follow. */
    fun scheduleRoleRecovery(manager: MasterSlaveSyncManager, decision: SyncRoleDecision) {
        // A decision from a manager that is no longer current is ignored entirely.
        if (syncManager !== manager) return
        // The local runtime state is published before the context check, so it updates even when
        // recovery is not scheduled.
        publishLocalRuntimeState(manager)
        // Recovery needs a control context on this manager for the current shop; without one,
        // nothing more runs.
        val request = controlRequestContext(manager) ?: return
        // A decision for a different shop than the current token is dropped.
        if (request.token.shopId != decision.localProfile.shopId) return
        val convergenceKey = roleDataConvergenceKey(decision)
        // Every step first checks that the control context is current and that the manager's
        // latest decision still has this key; otherwise it throws the obsolete exception.
        val validate = {
            request.requireCurrent()
            if (manager.latestRoleDecision?.let(::roleDataConvergenceKey) != convergenceKey) {
                throw RoleDataConvergenceObsoleteException("角色已变化 decision=$decision")
            }
        }
        // Steps run in the listed order under the key made of the token and the convergence key,
        // with validate passed along.
        scope.launch {
            roleDataConvergenceRecovery.recover(
                "${request.token}|$convergenceKey",
                listOf(
                    "roleState" to suspend { publishRoleState(request, decision) },
                    // Reservations held under a replaced master are released against this context.
                    "deviceControl" to suspend { deviceControlRecoveryListener?.invoke(request) ?: Unit },
                    "masterState" to suspend { saveMasterStateIfPresent(applicationContext, decision, request) },
                    "servingRole" to suspend { synchronizeServingRoleRecovery(request.token, convergenceKey, validate, decision) },
                    "businessData" to suspend { recoverRoleSynchronization(decision, request) },
                    "peers" to suspend {
                        // Each scheduling passes a fresh, empty AtomicReference to the peer step.
                        synchronizePeersAfterRoleChange(
                            decision,
                            request,
                            validate,
                            java.util.concurrent.atomic.AtomicReference(),
                            manager,
                            request.token,
                        )
                    },
                ),
                validate,
            ) { step, error ->
                CoreLogger.e(TAG, "角色数据收敛失败 step=$step decision=$decision", error)
            }
        }
    }

    /** Brings one confirmed peer up to date in the background (credentials, data, sessions, outbox). */
    fun scheduleConfirmedPeerSynchronization(
        request: DeviceControlRequestContext,
        peerSn: String,
        connectionRecovered: Boolean = false,
    ) {
        // The background context is fixed before launch, and the launched job uses its manager;
        // failures are handled as in scheduleMasterSwitchMemberConfirmation.
        val background = request.forBackgroundPublication()
        scope.launch {
            try {
                runConfirmedPeerSynchronization(background, connectionRecovered, background.manager, peerSn)
            } catch (e: Exception) {
                if (e is java.util.concurrent.CancellationException) throw e
                CoreLogger.e(TAG, "设备上线同步失败 peer=$peerSn token=${background.token}", e)
            }
        }
    }

    /**
     * Routes a message the control channel did not take: business messages to the message bus,
     * data-task frames to the task receiver.
     */
    fun handleIncomingMessage(
        manager: MasterSlaveSyncManager,
        message: SyncMessage,
        token: ShopDataScopeToken,
        decision: SyncRoleDecision?,
        recoverySource: Result<CoreRoomDatabase>,
    ) {
        // Messages from a replaced manager, or stamped with another shop, are dropped.
        if (syncManager !== manager || token.shopId != message.shopId) return
        val body = message.payload.body
        // DATA payloads always go to the message bus, even when decoding yields null.
        if (message.payload.type == com.selvero.xyxpos.sync.model.SyncPayloadType.DATA) {
            // A decode exception becomes null instead of escaping to the caller.
            val decoded = runCatching { BusinessMessageCodec.decodeOrNull(body, message.shopId) }.getOrNull()
            decoded?.let {
                // The decoded message is stamped with its receive context. A failed database
                // Result stamps null. A control context that cannot be built stamps null for both
                // audit and settings sources.
                it.receivedShopScopeToken = token
                it.receivedDatabase = recoverySource.getOrNull()
                it.receivedSyncManager = manager
                it.credentialReceipt = message.credentialReceipt
                val source = runCatching { requireControlRequestContext(manager, token) }.getOrNull()
                it.receivedOrderAuditSource = source
                it.receivedShopSettingsSource = source
            }
            businessMessageManager.handleIncoming(message, decoded)
            return
        }
        // Non-DATA payloads reach the task receiver only when the body carries a task
        // discriminator; any other payload is dropped without a trace.
        if (com.selvero.xyxpos.sync.task.SyncDataTaskCodec.containsTaskDiscriminator(body)) {
            receiveDataTask(manager, message, token, decision)
        }
    }

    /** Copies one order from the master (ORDER_RECOVERY or ORDER_TERMINAL_REFRESH) on a replica. */
    suspend fun recoverOrderSnapshot(
        database: CoreRoomDatabase,
        orderId: Long,
        context: DeviceControlRequestContext,
        reason: String,
    ): Boolean {
        // The context is checked first; if it is stale, the call throws instead of returning
        // false.
        context.requireCurrent()
        val token = context.token
        // Only a ready replica with remote authority asks the master; any other role returns false
        // without contacting anyone.
        if (resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.REMOTE_AUTHORITY) return false
        // The leader fence is read once, then used for the offer, every chunk request and the
        // final check that the master is unchanged.
        val leader = context.readMasterFence()
        // reason is sent as the control action, together with the shop id and order id.
        val offer = requestDeviceControl(leader.leaderSn, reason, JSONObject().put("shopId", token.shopId).put("orderId", orderId), context)
        try {
            // The offer is collected chunk by chunk, each chunk fetched from the same leader.
            val response = OrderRecoveryTransfer.collect(offer) { chunk -> requestRecoveryChunk(chunk, context, leader) }
            return OrderRecoveryExchange.applyResponse(
                database,
                response,
                orderId,
                token,
                leader.leaderSn,
                {
                    // The snapshot is applied only while the context is current and the
                    // coordinator token still equals the leader read earlier; otherwise the check
                    // fails with MASTER_CHANGED.
                    context.requireCurrent()
                    check(context.manager.currentRoleCoordinatorToken() == leader) { "MASTER_CHANGED" }
                },
            ) { snapshot, envelope, eventId, leaseReceivedAt ->
                applyRecoveredOrderSnapshot(database, token, leader, currentLocalSn(), snapshot, envelope, eventId, leaseReceivedAt)
            }
        } finally {
            // Runs even when collecting or applying throws, so a snapshot the master reported as
            // found is always handed back.
            if (offer.optBoolean("found") && offer.has("snapshotId")) {
                releaseRecoveredOrderSnapshot(leader, offer, context, orderId, token)
            }
        }
    }

    /** On the master: the terminal state of [orderId], or null when the order is unknown here. */
    fun refreshTerminalOnMaster(
        database: CoreRoomDatabase,
        orderId: Long,
        source: com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource,
    ): com.selvero.xyxpos.core.data.order.OrderLifecycleStatus? {
        // The source is checked before and after the read, so a status read across a binding
        // change is not returned.
        source.requireCurrent()
        val token = source.identity.token
        // The stored order status is mapped to a lifecycle status. With no row, the result is VOID
        // only when OrderVoidStore marks the order deleted, and null otherwise. That early return
        // skips the second check.
        val status = database.orderInfoDao().getByIdForShop(orderId, token.shopId)?.orderStatus
            ?.let { com.selvero.xyxpos.core.data.order.OrderLifecycleStatus.fromStorageValue(it) }
            ?: return com.selvero.xyxpos.core.data.order.OrderLifecycleStatus.VOID.takeIf {
                com.selvero.xyxpos.core.data.order.OrderVoidStore.isDeleted(database, token.shopId, orderId)
            }
        source.requireCurrent()
        return status
    }

    // ── Values the parts exchange ─────────────────────────────────────────

    /** What applying a received task produced; a committed command carries its receipt. */
    data class AppliedTaskResult(
        val mutationCommit: com.selvero.xyxpos.core.data.order.OrderMutationCommitResult? = null,
        val notifyNewApproval: Boolean = false,
        val committedSnapshot: Any? = null,
    )

    data class CompletedMasterDataTransfer(
        val intent: MasterDataTransferIntent,
        val queuedLatest: MasterDataTransferIntent?,
    )

    data class FrozenOrderSyncIntent(
        val orderId: Long,
        val envelope: OrderSyncEnvelope,
        val frozenPayloadJson: String,
        val persistToOutbox: Boolean,
    )

    /** One item of a manual store sync, waited for by its request id. */
    data class ManualStoreReceiptKey(
        val runtimeId: String,
        val token: ShopDataScopeToken,
        val masterSn: String,
        val requestId: String,
    )

    /**
     * A plain class, so two receipts are equal only when they are the same instance. Its keys are
     * data-class values that compare by all four fields.
     */
    class ManualStoreReceipt(
        val task: com.selvero.xyxpos.core.data.realdata.RealDataSyncTask?,
        val deferred: kotlinx.coroutines.CompletableDeferred<Boolean>,
        val requireCurrent: () -> Unit,
    )

    data class OrderSyncAttemptResult(
        val completed: Boolean,
        val retryable: Boolean,
        val message: String,
        val result: com.selvero.xyxpos.sync.task.SyncDataTaskResult? = null,
    )

    data class PeerBackendDeviceIdentity(
        val shopId: Long,
        val deviceSn: String,
        val backendDeviceId: Long,
        val remainingMemory: Long,
    )

    /** An order snapshot fenced for the current leader, with its data task. */
    class PreparedOrderSyncPlan(
        val envelope: OrderSyncEnvelope,
        val plan: com.selvero.xyxpos.sync.task.SyncDataTaskPlan,
        val fence: SyncLeaderFenceToken,
    )
}
