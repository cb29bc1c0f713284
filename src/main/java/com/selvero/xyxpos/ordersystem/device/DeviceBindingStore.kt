/*
 * Keeps one device-binding record in a single preferences file, together with a JSON list of
 * locally registered devices and a set of shops awaiting rebind cleanup. An in-memory snapshot of
 * the bound shop id is loaded lazily from preferences under a lock and replaced whenever a save or
 * clear commits. Saves and clears go through ShopDataScope.publishBoundShopSnapshot, which
 * receives a precheck that decides whether the binding generation advances and a publication
 * callback that writes preferences, swaps the snapshot and captures a token. After publication,
 * the registered listener is called only when the generation advanced, and the local device list
 * is updated under the new generation. assignmentRevision counts every published save, while
 * committedAssignmentRevision counts only assignment saves whose config write also finished.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceShopOwnershipStore
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 设备绑定信息持久化存储
 */
object DeviceBindingStore {
    private const val TAG = "ShopContext"

    /**
     * Every key below is stored in this one preferences file, including the local device list and
     * the cleanup set.
     */
    private const val PREFS_NAME = "remote_device_binding_info"
    private const val KEY_ID = "id"
    private const val KEY_SN = "sn"
    private const val KEY_NAME = "name"
    private const val KEY_TYPE = "type"
    private const val KEY_BIND = "bind"
    private const val KEY_HOST = "host"
    /**
     * Holds the bound shop id; every reader treats a value of zero or less as absent.
     */
    private const val KEY_DEPT_ID = "dept_id"
    private const val KEY_SHOP_NAME = "shop_name"
    /**
     * Readers disagree on a missing value: load defaults it to true, while the snapshot
     * initializer treats a missing key as not remote and yields no shop.
     */
    private const val KEY_IS_LOCAL = "is_local"
    /**
     * A JSON array of device objects, filtered by shop each time loadLocalDevices reads it.
     */
    private const val KEY_LOCAL_DEVICES = "local_devices"
    /**
     * Stored as a set of decimal strings; readRebindCleanupShops throws on any entry that does not
     * parse to a positive id.
     */
    private const val KEY_REBIND_CLEANUP_SHOPS = "pending_rebind_cleanup_shops"
    /**
     * Incremented once for each save publication in saveInternal, after the storage write;
     * clearBoundShop and updateShopContext never change it.
     */
    private val mutableAssignmentRevision = MutableStateFlow(0L)
    val assignmentRevision: StateFlow<Long> = mutableAssignmentRevision

    /**
     * Raised only by saveAssignedDevice, after the config save and the binding publication have
     * both returned.
     */
    @Volatile
    private var completedAssignmentRevision: Long = 0

    /** 读取最近一次完整完成的用途保存序号。 */
    val committedAssignmentRevision: Long get() = completedAssignmentRevision

    /**
     * A null value means either that no remote shop is bound or that the snapshot is not loaded
     * yet; the flag below tells the two apart.
     */
    @Volatile
    private var boundShopIdSnapshot: Long? = null

    /**
     * Set once the snapshot has been read from disk or written by a save or clear, so later
     * initialize calls keep the in-memory value and do not reread disk.
     */
    @Volatile
    private var boundShopIdSnapshotInitialized = false
    /**
     * Serializes lazy loading, snapshot replacement during publication, and edits to the cleanup
     * set.
     */
    private val boundShopIdSnapshotLock = Any()

    /**
     * Only one listener is held; registering again replaces it. It receives the previous and the
     * new bound shop id.
     */
    @Volatile
    private var boundShopChangedListener: ((Long?, Long?) -> Unit)? = null

    /**
     * 从持久化绑定信息初始化已绑定店铺快照；只有已绑定的非本地设备才带店铺编号。
     */
    fun initializeBoundShopIdSnapshot(context: Context): Long? {
        // Lock-free fast path; both fields are volatile, so a snapshot published under the lock is
        // visible here. The flag is checked again inside the lock.
        if (boundShopIdSnapshotInitialized) {
            return boundShopIdSnapshot
        }
        return synchronized(boundShopIdSnapshotLock) {
            if (!boundShopIdSnapshotInitialized) {
                val preferences = CorePreferenceStorage.preferences(context, PREFS_NAME)
                val hasSn = !preferences.getString(KEY_SN, null).isNullOrBlank()
                val isBound =
                    if (preferences.contains(KEY_BIND)) preferences.getBoolean(KEY_BIND, false) else null
                val isRemoteDevice =
                    preferences.contains(KEY_IS_LOCAL) && !preferences.getBoolean(KEY_IS_LOCAL, true)
                val deptId = preferences.getLong(KEY_DEPT_ID, 0L).takeIf { it > 0L }
                // Example: sn "A1", bind true, is_local false and dept_id 42 give 42. If is_local
                // is missing, bind is false, or dept_id is 0, the result is null.
                boundShopIdSnapshot = if (hasSn && isBound == true && isRemoteDevice) {
                    deptId
                } else {
                    null
                }
                boundShopIdSnapshotInitialized = true
            }
            boundShopIdSnapshot
        }
    }

    /**
     * Never reads disk, so before initialization it returns null, the same value as for an unbound
     * device.
     */
    fun peekBoundShopId(): Long? {
        if (!boundShopIdSnapshotInitialized) {
            return null
        }
        return boundShopIdSnapshot
    }

    fun registerBoundShopChangedListener(listener: (Long?, Long?) -> Unit) {
        boundShopChangedListener = listener
    }

    fun hasLocalDeviceInfo(context: Context): Boolean {
        // Only checks that the key exists, so a stored blank serial counts here even though load
        // rejects it; clearBoundShop keeps this key.
        return CorePreferenceStorage.preferences(context, PREFS_NAME).contains(KEY_SN)
    }

    /**
     * Unlike load, each field is null when its key is absent instead of taking a default; ids must
     * also be positive.
     */
    internal fun loadStrictFieldSnapshot(context: Context): DeviceBindingFieldSnapshot? {
        val preferences = CorePreferenceStorage.preferences(context, PREFS_NAME)
        if (!preferences.contains(KEY_SN)) {
            return null
        }
        return DeviceBindingFieldSnapshot(
            deviceId = preferences.getLong(KEY_ID, 0L).takeIf { preferences.contains(KEY_ID) && it > 0L },
            sn = preferences.getString(KEY_SN, null),
            name = preferences.getString(KEY_NAME, null),
            type = preferences.getString(KEY_TYPE, null),
            bind = preferences.getBoolean(KEY_BIND, false).takeIf { preferences.contains(KEY_BIND) },
            host = preferences.getBoolean(KEY_HOST, false).takeIf { preferences.contains(KEY_HOST) },
            shopId = preferences.getLong(KEY_DEPT_ID, 0L)
                .takeIf { preferences.contains(KEY_DEPT_ID) && it > 0L },
            isLocal = preferences.getBoolean(KEY_IS_LOCAL, false).takeIf { preferences.contains(KEY_IS_LOCAL) }
        )
    }

    /**
     * Returns null for a blank serial, and also for a record marked bound that has no positive
     * shop id. The positional null and empty-string arguments fill the remaining constructor
     * parameters with empty values.
     */
    fun load(context: Context): DeviceRemoteInfo? {
        val prefs = CorePreferenceStorage.preferences(context, PREFS_NAME)
        val sn = prefs.getString(KEY_SN, null)
        if (sn.isNullOrBlank()) {
            return null
        }
        val bind = prefs.getBoolean(KEY_BIND, false).takeIf { prefs.contains(KEY_BIND) }
        val deptId = prefs.getLong(KEY_DEPT_ID, 0L).takeIf { it > 0L }
        // Example: bind true with dept_id 0 is rejected and logged. bind false with dept_id 0 is
        // returned with deptId null.
        if (
            bind == true &&
            deptId == null
        ) {
            CoreLogger.w(TAG, "binding_load_rejected sn=$sn reason=missing_shop_id")
            return null
        }
        return DeviceRemoteInfo(
            id = prefs.getLong(KEY_ID, 0L).takeIf { it > 0L },
            sn = sn,
            name = prefs.getString(KEY_NAME, "").orEmpty(),
            type = prefs.getString(KEY_TYPE, "").orEmpty(),
            bind = bind,
            host = prefs.getBoolean(KEY_HOST, false).takeIf { prefs.contains(KEY_HOST) },
            null,
            deptId = deptId,
            shopName = prefs.getString(KEY_SHOP_NAME, "").orEmpty(),
            "",
            "",
            "",
            "",
            null,
            null,
            null,
            isLocal = prefs.getBoolean(KEY_IS_LOCAL, true)
        )
    }

    /**
     * Public entry point for bound saves. expectedBindingGeneration defaults to the token's
     * generation, and commitBinding keeps its default, which simply runs the storage write.
     */
    fun save(
        context: Context,
        info: DeviceRemoteInfo,
        isLocal: Boolean = info.isLocal,
        allowShopChange: Boolean = false,
        forceBindingGenerationAdvance: Boolean = false,
        commitToDisk: Boolean = false,
        expectedShopToken: ShopDataScopeToken? = null,
        expectedBindingGeneration: Long? = expectedShopToken?.generation,
        rebindCleanupFromShopId: Long? = null,
        validateBeforeCommit: () -> Unit = {}
    ): ShopDataScopeToken {
        return saveInternal(
            context = context,
            info = info,
            isLocal = isLocal,
            allowShopChange = allowShopChange,
            forceBindingGenerationAdvance = forceBindingGenerationAdvance,
            commitToDisk = commitToDisk,
            expectedShopToken = expectedShopToken,
            expectedBindingGeneration = expectedBindingGeneration,
            rebindCleanupFromShopId = rebindCleanupFromShopId,
            validateBeforeCommit = validateBeforeCommit
        )
    }

    /**
     * 保存已确认绑定设备的用途分配，并与绑定信息一并提交。
     */
    fun saveAssignedDevice(
        context: Context,
        info: DeviceRemoteInfo,
        config: SyncLocalDeviceConfig,
        expectedShopToken: ShopDataScopeToken
    ): ShopDataScopeToken {
        // Fails with IllegalStateException before anything is written if the info is not a bound
        // remote device.
        check(info.bind == true && !info.isLocal) { "设备用途分配缺少已确认绑定" }
        // The binding is always committed synchronously here. The custom commitBinding wraps the
        // publish write with the config save and its rollback, and captures the previous config
        // before anything is written.
        return saveInternal(
            context = context,
            info = info,
            isLocal = false,
            allowShopChange = false,
            forceBindingGenerationAdvance = false,
            commitToDisk = true,
            expectedShopToken = expectedShopToken,
            validateBeforeCommit = {},
            commitBinding = { publish ->
                val store = SyncLocalConfigStore(context)
                val previousExists = store.loadDeviceTypeOrNull() != null
                val previousConfig = if (previousExists) store.load(config.displayName) else null
                // 先保存用途配置再发布绑定；失败时恢复原用途配置。
                commitDeviceAssignmentInOrder(
                    persistConfig = {
                        if (!store.saveCommitted(config)) {
                            throw IllegalStateException("同步配置保存失败")
                        }
                    },
                    publishBinding = publish,
                    rollbackAssignment = {
                        try {
                            // A null previous config means no assignment existed before, so
                            // clearing the assignment is the restore.
                            val restored = if (previousConfig == null) {
                                store.clearDeviceAssignmentForShopChange()
                            } else {
                                store.saveCommitted(previousConfig)
                            }
                            if (!restored) throw IllegalStateException("同步配置保存失败")
                        } catch (cause: Exception) {
                            // If restoring fails, the binding is marked local with a synchronous
                            // commit. A failure of that write is attached to the original cause as
                            // suppressed, and the original cause is rethrown either way.
                            if (!CorePreferenceStorage.preferences(context, PREFS_NAME)
                                    .edit()
                                    .putBoolean(KEY_IS_LOCAL, true)
                                    .commit()
                            ) {
                                cause.addSuppressed(IllegalStateException("设备绑定信息保存失败"))
                            }
                            throw cause
                        }
                    }
                )
                completedAssignmentRevision += 1L
            }
        )
    }

    /**
     * Validates the info, stages the preference edits, then publishes through one of three
     * ShopDataScope overloads. After that it notifies the listener and updates the local list, and
     * it returns the token captured during publication.
     */
    private fun saveInternal(
        context: Context,
        info: DeviceRemoteInfo,
        isLocal: Boolean,
        allowShopChange: Boolean,
        forceBindingGenerationAdvance: Boolean,
        commitToDisk: Boolean,
        expectedShopToken: ShopDataScopeToken?,
        expectedBindingGeneration: Long? = expectedShopToken?.generation,
        rebindCleanupFromShopId: Long? = null,
        validateBeforeCommit: () -> Unit = {},
        commitBinding: (() -> Unit) -> Unit = { it() }
    ): ShopDataScopeToken {
        // Unbinding is not possible through this path; clearBoundShop handles it.
        require(info.bind == true) { "普通设备保存只接受明确已绑定状态，解绑必须使用专用清理入口" }
        // Loads the snapshot so that the precheck and the in-lock shop comparison see the
        // persisted value and not an uninitialized null.
        initializeBoundShopIdSnapshot(context)
        val expectedShopId = ShopDataScope.currentShopIdOrNull()
        val deptId = info.deptId?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("已绑定设备缺少有效店铺编号，拒绝保存")
        // Example: with current shop 7 and info.deptId 9, the save throws unless allowShopChange
        // is set. When there is no current shop, the check is skipped.
        if (!allowShopChange && expectedShopId != null && deptId != expectedShopId) {
            throw IllegalArgumentException("设备店铺与当前店铺不一致，拒绝保存：expected=$expectedShopId, actual=$deptId")
        }
        val nextInfo = info.copy(deptId = deptId)
        val type = info.type
        CoreLogger.i(TAG, "binding_save deptId=$deptId sn=${info.sn} type=$type isLocal=$isLocal")
        val preferences = CorePreferenceStorage.preferences(context, PREFS_NAME)
        // The edits are only staged here; nothing reaches disk until the storage lambda runs
        // inside the publication callback.
        val editor = preferences.edit()
            .putString(KEY_SN, nextInfo.sn)
            .putString(KEY_NAME, nextInfo.name)
            .putString(KEY_TYPE, type)
            .putString(KEY_SHOP_NAME, nextInfo.shopName)
            .putBoolean(KEY_IS_LOCAL, isLocal)
        // bind is always true at this point because of the require above, so this takes the put
        // branch.
        if (nextInfo.bind == null) editor.remove(KEY_BIND) else editor.putBoolean(KEY_BIND, nextInfo.bind)
        if (nextInfo.host == null) editor.remove(KEY_HOST) else editor.putBoolean(KEY_HOST, nextInfo.host)
        if (nextInfo.id == null || nextInfo.id <= 0L) editor.remove(KEY_ID) else editor.putLong(KEY_ID, nextInfo.id)
        if (nextInfo.deptId == null || nextInfo.deptId <= 0L) editor.remove(KEY_DEPT_ID)
        else editor.putLong(KEY_DEPT_ID, nextInfo.deptId)
        // Null when the serial is blank, so the snapshot then records no bound shop even though
        // dept_id is written.
        val nextShopId = nextInfo.deptId
            ?.takeIf { nextInfo.bind == true && nextInfo.sn.isNotBlank() }
        var generationAdvanced = false
        // ShopDataScope calls this to decide whether the generation advances. It compares the
        // previous identity, read from the snapshot and preferences, with the next one;
        // explicitRebind forces an advance. The result is also kept for notification, and
        // validateBeforeCommit can throw to abort before any write.
        val savePrecheck = {
            validateBeforeCommit()
            val previous = DeviceBindingIdentity(
                shopId = boundShopIdSnapshot,
                sn = preferences.getString(KEY_SN, null).orEmpty(),
                deviceId = preferences.getLong(KEY_ID, 0L).takeIf {
                    preferences.contains(KEY_ID) && it > 0L
                },
                bound = preferences.getBoolean(KEY_BIND, false)
                    .takeIf { preferences.contains(KEY_BIND) }
            )
            generationAdvanced = bindingIdentityChanged(
                previous = previous,
                next = DeviceBindingIdentity(
                    shopId = nextShopId,
                    sn = nextInfo.sn,
                    deviceId = nextInfo.id,
                    bound = nextInfo.bind
                ),
                explicitRebind = forceBindingGenerationAdvance
            )
            generationAdvanced
        }
        // Assigned only inside the publication callback; the checkNotNull after publication fails
        // if that callback never ran.
        var nextToken: ShopDataScopeToken? = null
        val commitPublication = {
            synchronized(boundShopIdSnapshotLock) {
                val previousSnapshot = boundShopIdSnapshot
                // Checked again under the lock because the snapshot may have changed since the
                // earlier check. Example: snapshot 5 and deptId 6 without allowShopChange throws
                // before any write.
                if (!allowShopChange && previousSnapshot != null && deptId != previousSnapshot) {
                    throw IllegalArgumentException(
                        "设备店铺在保存期间已切换，拒绝覆盖新店绑定：expected=$previousSnapshot, actual=$deptId"
                    )
                }
                if (rebindCleanupFromShopId != null) {
                    // Recording a cleanup shop requires a positive id and a synchronous commit;
                    // otherwise IllegalArgumentException.
                    require(rebindCleanupFromShopId > 0L && commitToDisk)
                    // Merged into the existing set, so a shop that is already pending is not
                    // duplicated.
                    editor.putStringSet(
                        KEY_REBIND_CLEANUP_SHOPS,
                        (readRebindCleanupShops(preferences) + rebindCleanupFromShopId)
                            .map(Long::toString)
                            .toSet()
                    )
                }
                // Commits synchronously and throws on failure, or applies asynchronously, where a
                // write failure is not reported.
                val storage = { if (commitToDisk) check(editor.commit()) { "设备绑定信息保存失败" } else editor.apply() }
                // If this throws, whether from the disk commit or from the assignment steps, the
                // snapshot, token and revision below stay unchanged.
                commitBinding(storage)
                boundShopIdSnapshot = nextShopId
                boundShopIdSnapshotInitialized = true
                // Captured after the snapshot swap, so the returned token reflects the published
                // binding.
                nextToken = ShopDataScope.captureToken()
                mutableAssignmentRevision.value = mutableAssignmentRevision.value + 1L
                // The previous and new snapshot values flow out of the publish call for the
                // listener notification.
                previousSnapshot to nextShopId
            }
        }
        // 按调用方给出的期望令牌或绑定代次选择发布方式。
        val (previousShopId, currentShopId) = when {
            // With only a generation expected, the generation passed to the callback is ignored.
            expectedShopToken == null && expectedBindingGeneration != null ->
                ShopDataScope.publishBoundShopSnapshot(
                    expectedGeneration = expectedBindingGeneration,
                    shouldAdvanceGeneration = savePrecheck,
                    publishSnapshot = { _ -> commitPublication() }
                )
            // With no expectation at all, publication is not tied to any earlier token or
            // generation.
            expectedShopToken == null ->
                ShopDataScope.publishBoundShopSnapshot(
                    shouldAdvanceGeneration = savePrecheck,
                    publishSnapshot = commitPublication
                )
            else -> ShopDataScope.publishBoundShopSnapshot(
                expectedToken = expectedShopToken,
                shouldAdvanceGeneration = savePrecheck,
                publishSnapshot = commitPublication
            )
        }
        val savedToken = checkNotNull(nextToken)
        // Does nothing unless the precheck reported a generation advance.
        notifyBoundShopChanged(
            previousShopId = previousShopId,
            currentShopId = currentShopId,
            generationAdvanced = generationAdvanced,
            expectedGeneration = savedToken.generation
        )
        // The local list is updated under the saved generation. A local device is upserted with
        // upload state true; a remote one has its serial removed from the list.
        ShopDataScope.withActiveBindingGeneration(savedToken.generation) {
            if (isLocal) {
                upsertLocalDevice(context, nextInfo.withUploadState(true))
            } else {
                removeLocalDevice(context, nextInfo.sn)
            }
        }
        return savedToken
    }

    /**
     * Only refreshes the shop name of a bound record. It returns silently when there is no record,
     * the device is not bound, nothing changed, or the shop id differs. Example: stored 42 "Main"
     * with a call of (42, " Main ") is skipped after trimming, and (43, "X") is rejected.
     */
    fun updateShopContext(context: Context, deptId: Long, shopName: String) {
        val current = load(context) ?: return
        if (current.bind != true) return
        val normalizedShopName = shopName.trim()
        if (
            current.deptId == deptId &&
            current.shopName == normalizedShopName
        ) {
            CoreLogger.i(
                TAG,
                "binding_shop_context_skip deptId=$deptId name=$normalizedShopName reason=unchanged"
            )
            return
        }
        if (current.deptId != deptId) {
            CoreLogger.w(
                TAG,
                "binding_shop_context_rejected oldDeptId=${current.deptId} newDeptId=$deptId"
            )
            return
        }
        CoreLogger.i(
            TAG,
            "binding_shop_context_update oldDeptId=${current.deptId} oldName=${current.shopName} " +
                "newDeptId=$deptId newName=$normalizedShopName"
        )
        val updated = current.copy(shopName = normalizedShopName)
        // 只刷新门店名称，不经过绑定发布流程。
        CorePreferenceStorage.preferences(context, PREFS_NAME)
            .edit()
            .putString(KEY_SHOP_NAME, normalizedShopName)
            .apply()
        // Keeps the local list entry in step; upsertLocalDevice requires this shop to be the
        // current shop.
        if (updated.isLocal) {
            upsertLocalDevice(context, updated)
        }
    }

    fun upsertLocalDevice(context: Context, info: DeviceRemoteInfo) {
        // The info must be bound and belong to exactly the current shop; otherwise require throws
        // IllegalArgumentException.
        val currentShopId = ShopDataScope.requireCurrentShopId()
        require(info.bind == true) { "待上报设备缺少明确绑定状态" }
        require(info.deptId == currentShopId) {
            "待上报设备店铺与当前店铺不一致：expected=$currentShopId, actual=${info.deptId}"
        }
        val list = loadLocalDevices(context).toMutableList()
        val next = info.withUploadState(true)
        // Replaces the first entry with an exactly matching serial or appends a new one; the whole
        // list is then rewritten with apply.
        val index = list.indexOfFirst { deviceSnMatchesExactly(it.sn, next.sn) }
        if (index >= 0) {
            list[index] = next
        } else {
            list += next
        }
        saveLocalDevices(context, list)
    }

    fun removeLocalDevice(context: Context, sn: String) {
        // A blank serial is a no-op, and the list is rewritten only when at least one entry was
        // removed.
        if (sn.isBlank()) {
            return
        }
        val currentList = loadLocalDevices(context)
        val filtered = currentList.filterNot { deviceSnMatchesExactly(it.sn, sn) }
        if (filtered.size != currentList.size) {
            saveLocalDevices(context, filtered)
        }
    }

    /**
     * Entries from another shop, or whose serial ownership store lists as foreign, are dropped. Of
     * the rest, only bound entries are returned, while unbound ones stay stored. Any failure,
     * including a parse error or a failed rewrite check, yields an empty list.
     */
    fun loadLocalDevices(context: Context): List<DeviceRemoteInfo> {
        // 优先使用当前店铺，没有时退回已保存的绑定店铺。
        val shopId = ShopDataScope.currentShopIdOrNull()
            ?: load(context)?.deptId
            ?: return emptyList()
        val json = CorePreferenceStorage.preferences(context, PREFS_NAME)
            .getString(KEY_LOCAL_DEVICES, "[]")
            .orEmpty()
        return runCatching {
            val array = JSON.parseArray(json) ?: JSONArray()
            // Non-null only when the scope's current shop is the shop being read, so a list read
            // through the stored-binding fallback is never rewritten.
            val expectedToken = ShopDataScope.captureTokenOrNull()?.takeIf { it.shopId == shopId }
            val excludedDuplicateSns = CoreDeviceShopOwnershipStore.foreignSns(
                context = context,
                shopId = shopId
            )
            val normalizedArray = JSONArray()
            val filtered = mutableListOf<DeviceRemoteInfo>()
            for (index in 0 until array.size) {
                // Null entries are skipped and left out of the normalized array, so they also
                // trigger a rewrite.
                val obj = array.getJSONObject(index) ?: continue
                val parsedDevice = obj.toDeviceRemoteInfo().withUploadState(true)
                val hasMatchingShop = parsedDevice.deptId == shopId
                val isActiveElsewhere = excludedDuplicateSns.any { it == parsedDevice.sn }
                if (!hasMatchingShop || isActiveElsewhere) {
                    CoreLogger.w("DeviceBinding", "删除跨店本地登记 shopId=$shopId device=$obj")
                    continue
                }
                normalizedArray.add(obj)
                if (parsedDevice.bind == true) {
                    filtered += parsedDevice
                }
            }
            // 剔除了记录且店铺未变化时，回写清理后的列表。
            if (expectedToken != null && normalizedArray.size != array.size) {
                // The rewrite runs only while the captured token is still unchanged; a failed
                // commit throws and the whole read returns empty.
                ShopDataScope.withUnchanged(expectedToken) {
                    check(
                        CorePreferenceStorage.preferences(context, PREFS_NAME)
                            .edit()
                            .putString(KEY_LOCAL_DEVICES, normalizedArray.toJSONString())
                            .commit()
                    )
                }
            }
            filtered
        }.getOrDefault(emptyList())
    }

    /**
     * 在指定绑定代次内读取待换店清理的店铺集合。
     */
    fun pendingRebindCleanupShops(context: Context, expectedGeneration: Long): Set<Long> =
        ShopDataScope.withActiveBindingGeneration(expectedGeneration) {
            // Readable only while the given binding generation is active.
            readRebindCleanupShops(
                CorePreferenceStorage.preferences(context, PREFS_NAME)
            )
        }

    /**
     * Example: {"12", "30"} gives {12, 30}; an entry such as "0" or "x" throws
     * IllegalArgumentException.
     */
    private fun readRebindCleanupShops(preferences: SharedPreferences): Set<Long> =
        preferences.getStringSet(KEY_REBIND_CLEANUP_SHOPS, emptySet()).orEmpty()
            .map { value ->
                value.toLongOrNull()?.takeIf { it > 0L }
                    ?: throw IllegalArgumentException("换店清理责任店铺编号无效: $value")
            }
            .toSet()

    /**
     * Removes one shop from the pending set under the given generation and the snapshot lock. A
     * shop that is not pending still causes the set to be rewritten unchanged, and a failed commit
     * throws.
     */
    fun completeRebindCleanup(context: Context, shopId: Long, expectedGeneration: Long) {
        ShopDataScope.withActiveBindingGeneration(expectedGeneration) {
            synchronized(boundShopIdSnapshotLock) {
                val preferences = CorePreferenceStorage.preferences(context, PREFS_NAME)
                val remainder = readRebindCleanupShops(preferences) - shopId
                check(
                    preferences.edit()
                        .putStringSet(
                            KEY_REBIND_CLEANUP_SHOPS,
                            remainder.map(Long::toString).toSet()
                        )
                        .commit()
                ) { "换店清理责任提交失败 shopId=$shopId" }
            }
        }
    }

    /**
     * Always advances the generation after validateBeforeCommit passes. It unbinds in preferences,
     * clears the local list and the cleanup set, then clears unbind data for the previous shop and
     * notifies the listener, but only if the commit succeeded.
     */
    fun clearBoundShop(
        context: Context,
        expectedGeneration: Long,
        validateBeforeCommit: () -> Unit = {}
    ): DeviceBindingClearResult {
        initializeBoundShopIdSnapshot(context)
        var previousShopId: Long? = null
        val result = ShopDataScope.publishBoundShopSnapshot(
            expectedGeneration = expectedGeneration,
            publishSnapshot = { nextGeneration ->
                synchronized(boundShopIdSnapshotLock) {
                    // Serial, device id and name are kept. With bind and is_local both false, a
                    // fresh snapshot load yields no shop.
                    val committed = CorePreferenceStorage.preferences(context, PREFS_NAME)
                        .edit()
                        .putString(KEY_TYPE, "")
                        .putBoolean(KEY_BIND, false)
                        .remove(KEY_HOST)
                        .putString(KEY_SHOP_NAME, "")
                        .putBoolean(KEY_IS_LOCAL, false)
                        .putString(KEY_LOCAL_DEVICES, "[]")
                        .remove(KEY_DEPT_ID)
                        .remove(KEY_REBIND_CLEANUP_SHOPS)
                        .commit()
                    if (committed) {
                        // The snapshot is cleared only after a successful commit, so a failed
                        // write leaves the in-memory state matching disk.
                        previousShopId = boundShopIdSnapshot
                        boundShopIdSnapshot = null
                        boundShopIdSnapshotInitialized = true
                    }
                    DeviceBindingClearResult(committed, nextGeneration)
                }
            },
            shouldAdvanceGeneration = {
                validateBeforeCommit()
                true
            }
        )
        if (result.committed) {
            ShopDataScope.withActiveBindingGeneration(result.generation) {
                // Skipped when no shop was bound before.
                previousShopId?.let { CoreDeviceUnbindStore.clearForUnboundShop(context, it) }
            }
            notifyBoundShopChanged(
                previousShopId = previousShopId,
                currentShopId = null,
                generationAdvanced = true,
                expectedGeneration = result.generation
            )
        }
        return result
    }

    /**
     * Runs the listener under the given generation. A listener that throws is only logged, so the
     * committed binding and the caller's result are kept.
     */
    private fun notifyBoundShopChanged(
        previousShopId: Long?,
        currentShopId: Long?,
        generationAdvanced: Boolean,
        expectedGeneration: Long
    ) {
        if (!generationAdvanced) {
            return
        }
        try {
            ShopDataScope.withActiveBindingGeneration(expectedGeneration) {
                boundShopChangedListener?.invoke(previousShopId, currentShopId)
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation is not swallowed by the
            // general catch below.
            throw cause
        } catch (cause: Exception) {
            // 监听器失败只记录日志，不影响已提交的绑定。
            CoreLogger.e(
                TAG,
                "binding shop change listener failed previous=$previousShopId current=$currentShopId " +
                    "generation=$expectedGeneration",
                cause
            )
        }
    }

    /**
     * Replaces the whole stored list with an asynchronous apply, so a write failure is not
     * reported to the caller.
     */
    private fun saveLocalDevices(context: Context, devices: List<DeviceRemoteInfo>) {
        val array = JSONArray()
        devices.forEach { array.add(it.toJsonObject()) }
        CorePreferenceStorage.preferences(context, PREFS_NAME).edit()
            .putString(KEY_LOCAL_DEVICES, array.toJSONString())
            .apply()
    }

}
