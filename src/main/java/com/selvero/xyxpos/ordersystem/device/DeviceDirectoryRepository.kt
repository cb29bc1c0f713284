/*
 * Keeps a per-shop device directory. On the host it merges cached backend names, the last
 * published snapshot and local runtime records into a snapshot, and publishes it to the
 * "master_device_directory" preferences and to memory. Other devices read the last published
 * snapshot. initialize must run first: it sets context and wires the CoreDeviceDirectory callbacks
 * that drive loading and heartbeat-triggered reloads. Almost every step re-checks the
 * ShopDataScope token and the leader fence, and aborts with CancellationException or a failed
 * check when either changed. The identity of the Publication object serves as a version that read
 * contexts compare by reference.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreDeviceShopOwnershipStore
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 设备目录：主机组装并发布目录快照，其他设备读取最近发布的快照。
 */
internal object DeviceDirectoryRepository {
    private const val TAG = "DeviceDirectory"

    /**
     * Set only by initialize; every method here except the uninitialized branch of
     * captureLocalDirectory throws UninitializedPropertyAccessException if it is read earlier.
     */
    internal lateinit var context: Context

    /** 目录后台任务的协程作用域。 */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("DeviceDirectoryRepository"),
    )
    /** 串行化主机目录组装。 */
    internal val mutex = Mutex()
    internal val requests = KeyedSuspendOperationGate<Pair<ShopDataScopeToken, SyncLeaderFenceToken>>()
    /**
     * A new wrapper is created on every assignment to snapshot, even for an equal or null value,
     * so a reference comparison detects any publish since a capture.
     */
    internal class Publication(val snapshot: DeviceDirectorySnapshot?)

    /**
     * Volatile so that a reader on one thread sees the wrapper most recently assigned on another.
     */
    @Volatile
    internal var publication = Publication(null)
    /**
     * The leader revision that the last heartbeat-triggered load finished for; it is written only
     * after that load returns.
     */
    @Volatile
    internal var sourceRevision: DeviceDirectorySourceRevision? = null
    /**
     * receiverScope, receiverJob and refreshJob are touched only inside the heartbeat callback's
     * synchronized block and in initialize.
     */
    private var receiverScope: Pair<ShopDataScopeToken, SyncLeaderFenceToken>? = null
    private var receiverJob: Job? = null
    private var refreshJob: Job? = null
    internal var lastDirectDevices: Set<String> = emptySet()

    /**
     * Every set replaces publication, which invalidates read contexts captured against the old
     * wrapper.
     */
    internal var snapshot: DeviceDirectorySnapshot?
        get() = publication.snapshot
        set(value) {
            publication = Publication(value)
        }

    /** 捕获当前店铺的本地目录读取上下文；目录发布变化后该上下文失效。 */
    internal fun captureLocalDirectory(token: ShopDataScopeToken): DeviceDirectoryReadContext {
        // Fails at once if the shop changed after the caller took its token.
        ShopDataScope.requireUnchanged(token)
        // Before initialize there are no preferences to read, so the context carries no members
        // and only checks the shop.
        if (!::context.isInitialized) {
            return DeviceDirectoryReadContext(members = null) {
                ShopDataScope.requireUnchanged(token)
            }
        }
        // Taken before any read, so a publish that lands while reading is caught by the reference
        // checks below.
        val observedPublication = publication
        // On the host, backend names are used only when the cached names belong to the current
        // shop, leader and epoch; otherwise backendMembers is null.
        if (OrderSyncTaskService.currentLocalIsHost() == true) {
            val prefs = CorePreferenceStorage.preferences(
                context,
                CoreSyncEnvironment.preferencesName("master_device_directory"),
            )
            val fence = OrderSyncTaskService.deviceDirectoryLeader()
            val backendNames = if (fence == null || !hasCurrentBackendSnapshot(prefs, token, fence)) {
                null
            } else {
                // Names are stored as a JSON array string, and entries that are not objects are
                // dropped.
                JSON.parseArray(prefs.getString("names:${token.shopId}", "[]"))
                    .filterIsInstance<JSONObject>()
            }
            val captured = backendNames?.let { backendDirectoryDevices(it, token.shopId) }
            return DeviceDirectoryReadContext(members = null, backendMembers = captured) {
                ShopDataScope.requireUnchanged(token)
                if (DeviceDirectoryRepository.publication !== observedPublication) {
                    throw CancellationException("旧后台设备名单读取已失效 token=$token")
                }
            }.also { it.requireCurrent() }
        }
        // The validator throws if another publish replaces the wrapper before this read finishes.
        val captured = readLastSnapshot(token) {
            ShopDataScope.requireUnchanged(token)
            if (DeviceDirectoryRepository.publication !== observedPublication) {
                throw CancellationException("设备目录读取期间已更新 token=$token")
            }
        }
        // readLastSnapshot can prune and set snapshot itself, which replaces the wrapper. That
        // case is accepted because the new wrapper holds exactly the captured value. Any other
        // replacement throws.
        val capturedPublication = DeviceDirectoryRepository.publication
        if (capturedPublication !== observedPublication && capturedPublication.snapshot != captured) {
            throw CancellationException("设备目录读取来源已更新 token=$token")
        }
        return DeviceDirectoryReadContext(
            members = captured?.devices("", emptySet()),
        ) {
            ShopDataScope.requireUnchanged(token)
            if (DeviceDirectoryRepository.publication !== capturedPublication) {
                throw CancellationException("旧设备目录读取已失效 token=$token")
            }
        }
    }

    /** 注册 [CoreDeviceDirectory] 的目录回调并启动刷新任务。 */
    fun initialize(application: Context) {
        // The object lives for the whole process, so it keeps the application context rather than
        // the caller's.
        context = application.applicationContext
        CoreDeviceDirectory.discoveryAddresses = { token, localSn ->
            DeviceDiscoveryAddressStore.load(context, token, localSn)
        }
        // The shop in the callback must match the current scope. Roster and binding entries are
        // removed at once, and member cleanup runs on the background scope. The snapshot is then
        // re-read, which prunes devices the ownership store lists as foreign, before listeners are
        // notified.
        CoreDeviceDirectory.onForeignDevice = { shopId, sn ->
            val token = ShopDataScope.captureToken()
            require(token.shopId == shopId)
            DeviceRuntimeRosterStore.remove(context, token, setOf(sn))
            DeviceBindingStore.removeLocalDevice(context, sn)
            scope.launch {
                DeviceLocalMemberCleanup.remove(context, token, sn)
            }
            readLastSnapshot(token) { }
            CoreDeviceDirectory.notifyChanged()
        }
        // With fetch = true, a host rebuilds and publishes; any other device returns local runtime
        // records.
        CoreDeviceDirectory.loader = { refreshNames -> load(refreshNames, fetch = true) }
        // Reports the in-memory revision only when the snapshot matches the current leader's shop,
        // SN and epoch; otherwise it reports an empty string.
        CoreDeviceDirectory.heartbeatRevision = {
            val fence = OrderSyncTaskService.deviceDirectoryLeader()
            snapshot?.takeIf {
                fence != null && it.shopId == fence.shopId &&
                    it.leader == fence.leaderSn && it.epoch == fence.epoch
            }?.revision.orEmpty()
        }
        // Heartbeats from anything but the current shop's leader are ignored.
        CoreDeviceDirectory.onMasterHeartbeat = { source, revision ->
            synchronized(this) {
                val token = ShopDataScope.captureTokenOrNull() ?: return@synchronized
                val fence = OrderSyncTaskService.deviceDirectoryLeader() ?: return@synchronized
                if (fence.shopId != token.shopId || fence.leaderSn != source) return@synchronized
                val sourceRevision = DeviceDirectorySourceRevision(
                    fence.shopId,
                    source,
                    fence.epoch,
                    revision,
                )
                val receiverKey = token to fence
                // Skips the load when this revision is already in memory or was already loaded
                // from the same source.
                if (snapshot?.revision == revision || this.sourceRevision == sourceRevision) {
                    return@synchronized
                }
                // A running job for the same token and fence is left to finish. Example: a job
                // started for revision r1 is running and r2 arrives with the same key, so no job
                // starts. Once the job records r1, the next r2 heartbeat no longer matches and
                // starts a new load.
                if (receiverJob?.isActive != true || receiverScope != receiverKey) {
                    receiverJob?.cancel()
                    receiverScope = receiverKey
                    receiverJob = scope.launch {
                        load(refreshNames = false, fetch = true)
                        // Recorded only after load returns, so a failed load leaves the old value
                        // and a later heartbeat retries.
                        DeviceDirectoryRepository.sourceRevision = sourceRevision
                    }
                }
            }
        }
        // Prevents a second startup refresh when initialize is called again while the first is
        // still running.
        if (refreshJob?.isActive != true) {
            refreshJob = scope.launch { load(refreshNames = true, fetch = true) }
        }
    }

    /** 主机应答目录请求，返回当前组装的目录快照。 */
    suspend fun respond(body: org.json.JSONObject, token: ShopDataScopeToken): org.json.JSONObject =
        withContext(Dispatchers.IO) {
            // Rebuilds without refreshing backend names; masterSnapshot throws if this device is
            // not the current leader.
            masterSnapshot(false, token).json()
        }

    internal suspend fun load(refreshNames: Boolean, fetch: Boolean): List<CoreDeviceRuntimeInfo> =
        withContext(Dispatchers.IO) {
            val token = ShopDataScope.captureToken()
            if (fetch && OrderSyncTaskService.currentLocalIsHost() == true) {
                masterSnapshot(refreshNames, token).devices("", emptySet())
            } else {
                // Reached for a non-host, or whenever fetch is false.
                loadLocalDevices(expectedToken = token)
            }
        }

    suspend fun loadLocalDevices(
        context: Context = DeviceDirectoryRepository.context,
        expectedToken: ShopDataScopeToken = ShopDataScope.captureToken(),
        validateOrigin: () -> Unit = {},
    ): List<CoreDeviceRuntimeInfo> = withContext(Dispatchers.IO) {
        // Validating before and after the IO read discards a result whose origin changed while it
        // was loading.
        ShopDataScope.requireUnchanged(expectedToken)
        validateOrigin()
        val devices = DeviceRuntimeSnapshotRepository.load(context, false)
        validateOrigin()
        devices
    }

    /** 主机组装并发布目录快照。 */
    internal suspend fun masterSnapshot(fetchBackendNames: Boolean, token: ShopDataScopeToken): DeviceDirectorySnapshot {
        // Throws IllegalArgumentException when no leader is known.
        val fence = requireNotNull(OrderSyncTaskService.deviceDirectoryLeader())
        requireMaster(token = token, fence = fence)
        // The network refresh runs outside the mutex, so a slow request does not hold up other
        // assemblies.
        if (fetchBackendNames) refreshMasterNames(token, fence)
        val snapshot = mutex.withLock { buildMaster(token, fence) }
        // The upload is scheduled only on the name-refresh path, and only after re-confirming
        // leadership and that the coroutine is still active.
        if (fetchBackendNames) {
            requireMaster(token, fence)
            currentCoroutineContext().ensureActive()
            DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(
                context = context,
                expectedToken = token,
            )
        }
        return snapshot
    }

    internal fun requireMaster(token: ShopDataScopeToken, fence: SyncLeaderFenceToken) {
        ShopDataScope.requireUnchanged(token)
        // requireNotNull throws IllegalArgumentException without a runtime state; check throws
        // IllegalStateException if any condition fails.
        val state = requireNotNull(OrderSyncTaskService.currentLocalRuntimeState())
        check(
            OrderSyncTaskService.deviceDirectoryLeader() == fence &&
                state.roleReady && state.isHost == true &&
                state.sn == fence.leaderSn && fence.shopId == token.shopId,
        )
    }

    private suspend fun refreshMasterNames(token: ShopDataScopeToken, fence: SyncLeaderFenceToken) {
        requireMaster(token, fence)
        // Failures are logged and swallowed, so the build continues with the names stored earlier;
        // cancellation is rethrown so it still propagates.
        try {
            val service = CoreNetwork.createService(BaseApiService::class.java, CoreNetwork.currentBaseUrl())
            refreshBackendMembers(service, token) { requireMaster(token, fence) }
        }
        catch (error: Throwable) {
            if (error is CancellationException) {
                throw error
            }

            CoreLogger.e(
                TAG,
                "主机刷新设备名称失败，保留已确认名称 shopId=${token.shopId}",
                error,
            )
        }
    }

    internal suspend fun refreshBackendMembers(
        service: BaseApiService,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ): List<DeviceRemoteInfo> = withContext(Dispatchers.IO) {
        ShopDataScope.requireUnchanged(token)
        validateOrigin()
        // Origin is checked on both sides of the call, so a result is returned only if the scope
        // held throughout.
        val members = RefreshBackendMembersContinuation(token, validateOrigin, service)(this)
        validateOrigin()
        members
    }

    /**
     * Removes local caches for devices that are absent from the given member set.
     */
    internal suspend fun reconcileAbsentDeviceCaches(
        members: Set<String>,
        token: ShopDataScopeToken,
        fence: SyncLeaderFenceToken,
        validateOrigin: () -> Unit,
    ) {
        validateOrigin()
        // If the unbind list cannot be read, the whole cleanup is abandoned and every cache is
        // kept.
        val unbounded = try {
            CoreDeviceUnbindStore.read(context, token.shopId)
                .map { it.getString("sn") }
                .toSet()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e(TAG, "成员清理未取得解绑责任，保留缓存 token=$token", error)
            return
        }
        // A linked set removes duplicates across sources and keeps the order of first appearance.
        val candidates = linkedSetOf<String>()

        // Each source fails on its own: a failure is logged and the other sources still
        // contribute.
        suspend fun collect(source: String, loader: suspend () -> Collection<String>) {
            try {
                validateOrigin()
                candidates += loader()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(TAG, "成员缓存读取失败 token=$token source=$source", error)
            }
        }

        collect("directory") {
            readLastSnapshot(token, validateOrigin)?.devices("", emptySet())?.map { it.sn }.orEmpty()
        }
        collect("roster") { DeviceRuntimeRosterStore.read(context, token).map { it.sn } }
        collect("knownDevices") { DeviceBindingStore.loadLocalDevices(context).map { it.sn } }
        collect("pendingPurpose") { readPendingDeviceTypeSns(token).filterNotNull() }

        // Example: candidates {A, B, C, leader}, members {A}, unbound {C}; only B is cleaned.
        // Blank SNs and the leader are never removed.
        candidates
            .filter { it.isNotBlank() && it != fence.leaderSn }
            .filter { it !in members }
            .filter { it !in unbounded }
            .forEach { sn ->
                validateOrigin()
                // A failure for one device is logged and the loop continues with the next.
                try {
                    DeviceLocalMemberCleanup.remove(context, token, sn)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e(
                        TAG,
                        "后台成员已移除，运行缓存清理未完成 " +
                            "token=$token sn=$sn fence=$fence",
                        error,
                    )
                }
            }
    }

    private suspend fun buildMaster(
        token: ShopDataScopeToken,
        fence: SyncLeaderFenceToken,
    ): DeviceDirectorySnapshot {
        // Captured so that the non-suspending validators below can still check cancellation.
        val currentContext = currentCoroutineContext()
        requireMaster(token, fence)
        val state = requireNotNull(OrderSyncTaskService.currentLocalRuntimeState())
        val prefs = CorePreferenceStorage.preferences(
            context,
            CoreSyncEnvironment.preferencesName("master_device_directory"),
        )
        // A missing names entry parses as an empty list.
        val backendNames = JSON.parseArray(prefs.getString("names:${token.shopId}", "[]"))
            .filterIsInstance<JSONObject>()
        val last = readLastSnapshot(token) { currentContext.ensureActive() }
        val localSns = last?.devices(state.sn, emptySet()).orEmpty()
        val local = DeviceRuntimeSnapshotRepository.load(context, false)
        val foreignSns = CoreDeviceShopOwnershipStore.foreignSns(context, token.shopId)
        // Backend entries take their IP text from the last snapshot; an SN not found there gets an
        // empty string.
        val discoveryIps = localSns.associate { it.sn to it.ipText }
        val backend = backendDirectoryDevices(backendNames, token.shopId)
            .map { backend ->
                backend.copy(ipText = discoveryIps[backend.sn].orEmpty())
            }
        val devices = mergeDeviceDirectory(localSns, local, foreignSns)
        // Backend names are merged only when they belong to the current shop, leader and epoch;
        // otherwise null is passed.
        val directory = mergeBackendDeviceDirectory(
            backend.takeIf { hasCurrentBackendSnapshot(prefs, token, fence) },
            devices,
        )
            .filter { it.sn !in foreignSns }
            .map { device ->
                val isHost = device.sn == fence.leaderSn
                // The leader is marked host. Other devices with a known host flag become false,
                // and an unknown flag stays null.
                device.copy(
                    displayName = device.directoryName(backendNames),
                    isHost = if (isHost) true else device.isHost?.let { false },
                )
            }
        // Re-checked after the merge so that a shop switch or leadership loss during assembly
        // prevents the publish.
        ShopDataScope.requireUnchanged(token)
        check(
            OrderSyncTaskService.deviceDirectoryLeader() == fence &&
                OrderSyncTaskService.currentLocalIsHost() == true,
        )
        val computed = DeviceDirectorySnapshot.create(token.shopId, fence.leaderSn, fence.epoch, directory)
        // The validator only checks cancellation; publish re-checks the fence itself.
        DeviceDirectoryRepository.publish(
            value = computed,
            token = token,
            fence = fence,
        ) { currentContext.ensureActive() }
        return computed
    }

    suspend fun removeDevices(token: ShopDataScopeToken, sns: Set<String>) {
        withContext(Dispatchers.IO) {
            ShopDataScope.requireUnchanged(token)
            // Only the roster and bindings change here; the published snapshot is left as it is.
            DeviceRuntimeRosterStore.remove(context, token, sns)
            sns.forEach { sn ->
                DeviceBindingStore.removeLocalDevice(context, sn)
            }
            CoreDeviceDirectory.notifyChanged()
        }
    }

    /** 写入持久缓存后再更新内存快照并通知变化。 */
    internal fun publish(
        value: DeviceDirectorySnapshot,
        token: ShopDataScopeToken,
        fence: SyncLeaderFenceToken,
        validateBeforePublish: () -> Unit,
    ) {
        ShopDataScope.requireUnchanged(token)
        require(token.shopId == value.shopId)
        // A null result means the leader itself is foreign; the stored snapshot has then already
        // been removed, so nothing is published.
        val pruned = pruneExcludedDevices(value, token, validateBeforePublish)
            ?: return
        // An equal snapshot causes no write and no notification, and read contexts captured
        // against the current wrapper stay valid.
        if (snapshot == pruned) return
        val editor = CorePreferenceStorage.preferences(
            context,
            CoreSyncEnvironment.preferencesName("master_device_directory"),
        ).edit().putString("snapshot:${pruned.shopId}", pruned.json().toString())
        // The write and the memory update happen only if the shop, the fence and the caller's
        // validator all still hold at that moment.
        ShopDataScope.withUnchanged(token) {
            check(OrderSyncTaskService.deviceDirectoryLeader() == fence)
            validateBeforePublish()
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            editor.apply()
            snapshot = pruned
        }
        CoreDeviceDirectory.notifyChanged()
    }

    /** 读取当前店铺最近发布的目录快照：先取内存，再取持久缓存。 */
    internal fun readLastSnapshot(
        token: ShopDataScopeToken,
        validateBeforePublish: () -> Unit,
    ): DeviceDirectorySnapshot? {
        ShopDataScope.requireUnchanged(token)
        val shopId = token.shopId
        // A memory snapshot for another shop falls through to the stored copy.
        snapshot?.takeIf { it.shopId == shopId }?.let {
            return pruneExcludedDevices(it, token, validateBeforePublish)
        }
        val raw = CorePreferenceStorage.preferences(
            context,
            CoreSyncEnvironment.preferencesName("master_device_directory"),
        ).getString("snapshot:$shopId", null) ?: return null
        // A corrupt or incomplete stored value reads as no snapshot.
        val decoded = try {
            val json = org.json.JSONObject(raw)
            DeviceDirectorySnapshot.decode(
                json,
                shopId,
                json.getString("leader"),
                json.getLong("epoch"),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            null
        }
        return decoded?.let { pruneExcludedDevices(it, token, validateBeforePublish) }
    }

    /** 移除归属其他店铺的设备；主机本身归属其他店铺时清除整个快照。 */
    @Synchronized
    internal fun pruneExcludedDevices(
        value: DeviceDirectorySnapshot,
        token: ShopDataScopeToken,
        validateBeforePublish: () -> Unit,
    ): DeviceDirectorySnapshot? {
        ShopDataScope.requireUnchanged(token)
        require(token.shopId == value.shopId)
        val foreignSns = CoreDeviceShopOwnershipStore.foreignSns(context, token.shopId)
        val all = value.devices("", emptySet())
        val devices = all.filterNot { it.sn in foreignSns }
        // With nothing foreign, the same instance is returned and nothing is written.
        if (devices.size == all.size) return value
        // Example: devices {L, A, B} with foreign {B} gives a snapshot of {L, A}; with foreign
        // {L}, the stored key is removed and null is returned.
        val pruned = if (value.leader in foreignSns) {
            null
        } else {
            DeviceDirectorySnapshot.create(value.shopId, value.leader, value.epoch, devices)
        }
        val editor = CorePreferenceStorage.preferences(
            context,
            CoreSyncEnvironment.preferencesName("master_device_directory"),
        ).edit()
        if (pruned == null) {
            editor.remove("snapshot:${value.shopId}")
        } else {
            editor.putString("snapshot:${value.shopId}", pruned.json().toString())
        }
        // This also runs for values read from preferences, so a plain read can replace the
        // in-memory publication.
        ShopDataScope.withUnchanged(token) {
            validateBeforePublish()
            editor.apply()
            snapshot = pruned
        }
        return pruned
    }

    /** 后台名单缓存必须跟随当前店铺和主机 epoch，避免旧主机名单被新主机沿用。 */
    internal fun hasCurrentBackendSnapshot(
        prefs: SharedPreferences,
        token: ShopDataScopeToken,
        fence: SyncLeaderFenceToken,
    ): Boolean {
        // All four must match. A missing epoch reads as 0L, and a missing leader reads as null,
        // which never equals the fence's leader SN.
        return fence.shopId == token.shopId &&
            prefs.contains("names:${token.shopId}") &&
            prefs.getString("namesLeader:${token.shopId}", null) == fence.leaderSn &&
            prefs.getLong("namesEpoch:${token.shopId}", 0L) == fence.epoch
    }
}
