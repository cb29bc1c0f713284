/*
 * Keeps each shop's shift records as one JSON array in a key-value row, and provides the commands
 * that open, stamp, finish, encode, apply and publish those records for staff login and handover.
 * Readers go through loadShiftRecordsSnapshot, which reuses a cached list until the shop's
 * shiftSnapshotRevision changes. Writers rewrite the whole array with saveShiftRecords inside a
 * ShopScopedDatabaseTransaction. The backend-open writers advance that revision only after their
 * change commits. A confirmed shift travels from encodeConfirmedShift as JSON carrying cash,
 * claimed payment ids and a term-bound snapshotVersion, and applyRemoteShiftPayload decodes it and
 * checks that term against the local one.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.staff.applyRemoteShiftPayload as applyShiftPayloadInTransaction
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.cache.ShopScopedRevisionCache
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeSource
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeStore
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenRequest
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenSource
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.handover.ShiftExecutionSession
import com.selvero.xyxpos.core.data.handover.ShiftSnapshotVersions
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 功能描述: 员工登录和交班共同依赖的班次缓存与命令中心。
 * 输入输出: 按门店缓存本地班次快照，并负责班次快照的编码、解码、写入与发布。
 * 异常与错误: 门店作用域、来源或主机任期变化时抛错。
 */
public object PosShiftSession {
    private const val TAG = "PosShiftSession"
    /**
     * Holds one loaded record list per shop scope token; it is reloaded when the revision from
     * HandoverDataChangeStore differs from the one it was loaded under.
     */
    private val shiftRecordsCache = ShopScopedRevisionCache<Long, List<PosShiftSessionSnapshot>>()

    /**
     * With no staff passed, the current staff is resolved first, and only its id reaches
     * ShiftBusinessCommands.ensure.
     */
    public suspend fun ensureCurrentShift(staff: PosStaffAccount? = null): PosShiftSessionSnapshot =
        ShiftBusinessCommands.ensure(staffId = (staff ?: PosStaffSession.ensureCurrentStaff()).id)

    /** The master check ensureOnMaster runs, for callers outside it. */
    internal fun ensureOnMasterValidate(
        execution: CoroutineContext,
        validateOrigin: () -> Unit,
        token: ShopDataScopeToken
    ) {
        // Runs the same three checks, in the same order, as validateMaster inside ensureOnMaster:
        // cancellation first, then origin, then master role; keep both in step.
        execution.ensureActive()
        validateOrigin()
        ShiftBusinessCommands.requireMaster(token)
    }

    internal suspend fun ensureOnMaster(
        staffId: Long,
        sourceSn: String,
        sourceDeviceId: () -> Long,
        token: ShopDataScopeToken,
        session: ShiftExecutionSession,
        validateOrigin: () -> Unit
    ): PosShiftSessionSnapshot {
        // The caller's context is captured so that checks running later on the IO dispatcher still
        // see the caller's cancellation.
        val execution = currentCoroutineContext()
        fun validateMaster() {
            execution.ensureActive()
            validateOrigin()
            ShiftBusinessCommands.requireMaster(token)
        }
        // Validates before any database work, so a cancelled call, a changed origin or a lost
        // master role never reaches the IO block.
        validateMaster()
        // Recovers any accepted handover of this staff member's open shifts, then reuses the
        // active shift or opens a new one with a backend open identity.
        val snapshot = withContext(Dispatchers.IO) {
            ensureOnMasterShift(
                token = token,
                staffId = staffId,
                session = session,
                execution = execution,
                validateOrigin = validateOrigin,
                sourceSn = sourceSn,
                sourceDeviceId = sourceDeviceId,
            )
        }
        // The snapshot is already committed when publishing starts, so a publish failure is only
        // logged and the snapshot is still returned; cancellation is rethrown so it still
        // propagates.
        try {
            publishShiftSnapshot(snapshot, token)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            CoreLogger.e(TAG, "主机班次已提交，发布等待恢复 shift=${snapshot.toJsonObject()}", error)
        }
        return snapshot
    }

    internal fun encodeConfirmedShift(
        shift: PosShiftSessionSnapshot,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        database: CoreRoomDatabase = CoreDatabaseManager.getDatabase()
    ): String {
        // The term is read once, up front; validatePublishOrigin then throws MASTER_CHANGED if the
        // master term moves while the transaction runs.
        validateOrigin()
        require(shift.shopId == token.shopId)
        val term = ShiftSnapshotVersions.requireTerm(token)
        fun validatePublishOrigin() {
            validateOrigin()
            if (ShiftSnapshotVersions.requireTerm(token) != term) {
                throw IllegalStateException("MASTER_CHANGED")
            }
        }
        return ShopScopedDatabaseTransaction.run(
            database,
            token,
            ::validatePublishOrigin
        ) {
            // The payload is built from the stored record matched by shiftId and staffId, not from
            // the passed shift, so it reflects what is committed; no match throws.
            val committed = database.coreKeyValueDao().loadShiftRecords(token.shopId)
                .firstOrNull { existing ->
                    existing.shiftId == shift.shiftId && existing.staffId == shift.staffId
                }
                ?: throw IllegalArgumentException("Required value was null.")
            val payload = committed.toJsonObject()
            // Attaches the shift's cash snapshot read in the same transaction, under the key that
            // applyRemoteShiftPayload reads back as "cash".
            payload["cash"] = ShiftCashStore.snapshot(
                database = database,
                shiftId = committed.shiftId,
                shopId = committed.shopId
            )
            // Claimed payment ids are added only for a handed-over record with a handoverId; an
            // open shift carries no claimedPaymentIds key.
            committed.handoverId?.takeIf { committed.handedOver }?.let { handoverId ->
                payload["claimedPaymentIds"] = database.orderPaymentDao()
                    .getByHandoverId(handoverId, committed.shopId).mapNotNull { payment -> payment.id }
            }
            // The version is issued under the term captured above, and a receiver rejects it in
            // applyRemoteShiftPayload when its own term differs.
            payload["snapshotVersion"] = ShiftSnapshotVersions.next(
                database = database,
                shiftId = committed.shiftId,
                token = token,
                term = term
            )
            payload.toJSONString()
        }
    }

    internal fun decodeConfirmedShift(raw: String, token: ShopDataScopeToken): PosShiftSessionSnapshot {
        // Rejects a changed shop scope before parsing; a payload that fails to parse yields null
        // and is turned into IllegalArgumentException.
        ShopDataScope.requireUnchanged(token)
        val shift = raw.toShiftSessionSnapshot() ?: throw IllegalArgumentException("Required value was null.")
        // A decoded shift must belong to the token's shop and carry a positive staffId and a
        // non-blank sourceSn and shiftId.
        require(shift.shopId == token.shopId &&
            shift.shiftId.isNotBlank() &&
            shift.staffId > 0L &&
            shift.sourceSn.isNotBlank()
        )
        return shift
    }

    public fun prepareDatabaseSnapshotExport(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit
    ) {
        validateOrigin()
        // Uses the same term capture and MASTER_CHANGED check as encodeConfirmedShift.
        val term = ShiftSnapshotVersions.requireTerm(token)
        fun validatePublishOrigin() {
            validateOrigin()
            if (ShiftSnapshotVersions.requireTerm(token) != term) {
                throw IllegalStateException("MASTER_CHANGED")
            }
        }
        val database = CoreDatabaseManager.getDatabase()
        ShopScopedDatabaseTransaction.run(
            database,
            token,
            ::validatePublishOrigin
        ) {
            // Issues a new snapshot version for every stored shift of the shop in one transaction,
            // re-validating origin and term before each one, so a term change part-way through
            // aborts the whole transaction.
            database.coreKeyValueDao().loadShiftRecords(token.shopId).forEach { shift ->
                validatePublishOrigin()
                ShiftSnapshotVersions.next(
                database = database,
                shiftId = shift.shiftId,
                token = token,
                term = term
            )
            }
        }
    }

    internal fun finishShiftByIdentity(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        expectedShiftId: String,
        expectedStaffId: Long,
        expectedSourceSn: String,
        handoverAtMillis: Long,
        handoverId: Long,
        totalPayment: BigDecimal
    ): PosShiftSessionSnapshot {
        val shopId = token.shopId
        // The shift is fixed by shopId, shiftId and staffId; blank or non-positive parts are
        // rejected before any read.
        require(shopId > 0L && expectedShiftId.isNotBlank() && expectedStaffId > 0L) { "交班班次固定身份不完整" }
        require(expectedSourceSn.trim().isNotBlank()) { "交班班次缺少本机节点" }
        // Must be called inside an open transaction, so the shift write commits or rolls back
        // together with the caller's other writes.
        check(database.inTransaction()) { "交班班次必须与流水、报表及补报责任同事务完成" }
        val dao = database.coreKeyValueDao()
        val records = dao.loadShiftRecords(shopId).toMutableList()
        // Matches on shopId as well, although the list was loaded for that shop.
        val index = records.indexOfFirst { matchesFixedShiftIdentity(it, shopId, expectedShiftId, expectedStaffId) }
        require(index >= 0) { "固定交班班次不存在或身份已变化" }
        val current = records[index]
        // Repeating the call is idempotent: a record already handed over with handoverId 7 is
        // returned unchanged for handoverId 7, while handoverId 8 throws IllegalArgumentException.
        val committed = if (current.handedOver) {
            require(current.handoverId == handoverId) { "固定班次已经由其它交班完成" }
            current
        } else {
            current.copy(
                handoverAtMillis = handoverAtMillis,
                handedOver = true,
                handoverId = handoverId,
                totalPayment = totalPayment
            )
        }
        // Writes only when the record actually changed, so a repeated call leaves the stored array
        // untouched.
        if (committed != current) {
            records[index] = committed
            dao.saveShiftRecords(records, shopId)
        }
        return committed
    }

    /**
     * 函数作用：读取当前员工的本地班次。
     * 参数：无。
     * 返回值：当前员工的班次；没有当前员工时为空。
     */
    public suspend fun loadCurrentShift(): PosShiftSessionSnapshot? =
        PosStaffSession.loadCurrentStaff()?.let { account -> loadStaffShift(account) }

    /**
     * 函数作用：读取指定员工的本地班次。
     * 参数：staff 为员工账号。
     * 返回值：该员工最近的本地班次。
     */
    public suspend fun loadStaffShift(staff: PosStaffAccount): PosShiftSessionSnapshot? =
        withContext(Dispatchers.IO) {
            // Picks the last record in stored order for this staff that is still open; handed-over
            // shifts are skipped, so the result is null once every shift of the staff is handed
            // over.
            loadShiftRecordsSnapshot().lastOrNull { shift -> shift.staffId == staff.id && !shift.handedOver }
        }

    public suspend fun applyRemoteShiftPayload(
        rawPayload: String,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
        validateOrigin: () -> Unit = ShiftBusinessCommands.captureOrigin(expectedShopToken)
    ): Boolean {
        // The caller's context is captured so validatePublishOrigin can check cancellation from
        // inside the IO block.
        val execution = currentCoroutineContext()
        validateOrigin()
        val shift = decodeConfirmedShift(rawPayload, expectedShopToken)
        // Parsed a second time to reach cash, snapshotVersion and claimedPaymentIds, which the
        // snapshot type does not hold.
        val payload = JSON.parseObject(rawPayload)
        val cashSnapshot = payload.getJSONObject("cash")
        val version = payload.getJSONObject("snapshotVersion")
            ?: throw IllegalArgumentException("SHIFT_SNAPSHOT_VERSION_MISSING")
        require(shift.shopId == expectedShopToken.shopId) { "班次同步门店不匹配" }
        // Each claimed id is parsed to Long, must be positive and duplicates are dropped, so
        // ["12","12","5"] becomes [12, 5]; a non-numeric entry throws NumberFormatException.
        val claimedPaymentIds = if (shift.handedOver && shift.handoverId != null) {
            (payload.getJSONArray("claimedPaymentIds")?.map { value ->
                val id = value.toString().toLong()
                require(id > 0L) { "交班支付编号无效" }
                id
            } ?: emptyList()).distinct()
        } else {
            emptyList()
        }
        fun validatePublishOrigin() {
            execution.ensureActive()
            validateOrigin()
            // The incoming version's term must equal this device's current term; otherwise the
            // apply aborts with MASTER_CHANGED.
            if (ShiftSnapshotVersions.requireTerm(expectedShopToken) != version.getString("term")) {
                throw IllegalStateException("MASTER_CHANGED")
            }
        }
        // An already accepted version, or a payload that changes nothing, is reported as false.
        return withContext(Dispatchers.IO) {
            applyShiftPayloadInTransaction(
                expectedShopToken = expectedShopToken,
                validate = ::validatePublishOrigin,
                incoming = shift,
                version = version,
                claimedPaymentIds = claimedPaymentIds,
                cash = cashSnapshot,
            )
        }
    }

    /**
     * 函数作用：按业务标识读取指定班次的本地快照。
     * 参数：shiftId 为该班次的业务标识。
     * 返回值：该班次的本地快照。
     */
    public suspend fun loadShiftById(shiftId: String): PosShiftSessionSnapshot? =
        withContext(Dispatchers.IO) { loadShiftRecordsSnapshot().firstOrNull { it.shiftId == shiftId } }

    /**
     * 功能描述：按班次标识从指定数据库读取本门店的班次快照。
     * 输入输出：expectedToken 是门店作用域身份，shiftId 是班次标识，输出是匹配快照或空。
     * 异常与错误：门店在读取前后切换时抛错。
     */
    internal fun loadShiftById(
        database: CoreRoomDatabase,
        expectedToken: ShopDataScopeToken,
        shiftId: String
    ): PosShiftSessionSnapshot? {
        // The scope is checked before and after the read, so a shop switch during the read throws
        // instead of returning another shop's record.
        ShopDataScope.requireUnchanged(expectedToken)
        return database.coreKeyValueDao()
            .loadShiftRecords(expectedToken.shopId)
            .firstOrNull { it.shiftId == shiftId }
            .also { ShopDataScope.requireUnchanged(expectedToken) }
    }

    /**
     * 功能描述: 在本地事务中为班次写入后台开班请求。
     * 输入输出: token 与 validateOrigin 校验门店和来源仍然有效，source 提供设备信息，输出为本地班次。
     * 异常与错误: 班次不存在、身份不符或已交班时抛错。
     */
    public fun ensureBackendOpenIdentityBlocking(
        database: CoreRoomDatabase,
        shift: PosShiftSessionSnapshot,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        source: () -> HandoverShiftOpenSource
    ): PosShiftSessionSnapshot {
        require(token.shopId == shift.shopId)
        validateOrigin()
        // This first read is outside any transaction and only decides whether a request is needed
        // at all.
        val localBeforeSource = requireNotNull(
            loadShiftById(database, token, shift.shiftId)
        )
        require(localBeforeSource.staffId == shift.staffId)
        validateOrigin()
        // An existing request is returned as is, whatever the handover state, so repeated calls
        // never replace the first backend open identity.
        if (localBeforeSource.backendOpenRequest != null) {
            return localBeforeSource
        }
        check(!localBeforeSource.handedOver) { "已交班记录不能重新开班" }
        // source is called only when a request is needed, and before the transaction, so the
        // device values are fixed before the records are re-read.
        val openSource = source()
        // beginTime is the shift's start time formatted as UTC, and sourceShiftId and empId come
        // from the stored record.
        val openRequest = HandoverShiftOpenRequest(
            sourceShiftId = localBeforeSource.shiftId,
            deviceId = openSource.deviceId,
            deviceSn = openSource.deviceSn,
            empId = localBeforeSource.staffId,
            beginTime = CoreTimeManager.formatUtcDateTime(localBeforeSource.startAtMillis)
        )
        var changed = false
        validateOrigin()
        // Records are re-read inside the transaction because another writer may have added a
        // request or handed the shift over since the first read; a request found there is kept.
        val committed = ShopScopedDatabaseTransaction.run(
            database,
            token,
            validateOrigin
        ) {
            val dao = database.coreKeyValueDao()
            val records = dao.loadShiftRecords(token.shopId).toMutableList()
            val index = records.indexOfFirst { candidate ->
                candidate.shiftId == shift.shiftId && candidate.staffId == shift.staffId
            }
            require(index >= 0) { "开班登记缺少本地班次" }
            val local = records[index]
            if (local.backendOpenRequest != null) {
                local
            } else {
                check(!local.handedOver) { "已交班记录不能重新开班" }
                val updated = local.copy(backendOpenRequest = openRequest)
                records[index] = updated
                dao.saveShiftRecords(records, token.shopId)
                changed = true
                updated
            }
        }
        // The revision is advanced only after commit and only when a record was written, so cached
        // readers reload exactly when the array changed.
        if (changed) {
            HandoverDataChangeStore.advanceCommittedChange(
                token.shopId,
                HandoverDataChangeSource.SHIFT_SNAPSHOT
            )
        }
        return committed
    }

    /**
     * 功能描述: 把后台开班回执编号写入本地班次。
     * 输入输出: shift 是本地班次，remoteId 是回执编号，输出为更新后的本地班次。
     * 异常与错误: 编号无效或门店不符时抛错。
     */
    public suspend fun recordBackendOpenReceipt(
        database: CoreRoomDatabase,
        shift: PosShiftSessionSnapshot,
        remoteId: Long,
        token: ShopDataScopeToken
    ): PosShiftSessionSnapshot {
        require(remoteId > 0L && token.shopId == shift.shopId)
        // NonCancellable lets the receipt write and the revision advance finish even if the caller
        // is cancelled; the empty validator means only the token is checked.
        return withContext(NonCancellable + Dispatchers.IO) {
            var changed = false
            val committed = ShopScopedDatabaseTransaction.run(
                database,
                token,
                {}
            ) {
                val dao = database.coreKeyValueDao()
                val records = dao.loadShiftRecords(token.shopId).toMutableList()
                val index = records.indexOfFirst { candidate ->
                    candidate.shiftId == shift.shiftId && candidate.staffId == shift.staffId
                }
                // A missing record throws IllegalStateException, unlike the require used in
                // ensureBackendOpenIdentityBlocking.
                check(index >= 0) { "交班前缺少本地固定班次" }
                val local = records[index]
                // The same receipt id is a no-op; a different id replaces the stored one, for
                // example 10 to 11, but only while the record has an open request and is not
                // handed over.
                if (local.backendOpenHandoverId == remoteId) {
                    local
                } else {
                    check(local.backendOpenRequest != null && !local.handedOver) { "开班身份无法写入本地班次" }
                    val updated = local.copy(backendOpenHandoverId = remoteId)
                    records[index] = updated
                    dao.saveShiftRecords(records, token.shopId)
                    changed = true
                    updated
                }
            }
            if (changed) {
                HandoverDataChangeStore.advanceCommittedChange(
                    token.shopId,
                    HandoverDataChangeSource.SHIFT_SNAPSHOT
                )
            }
            committed
        }
    }

    /**
     * 功能描述: 把带有后台开班身份的班次作为交班变更通知发布。
     * 输入输出: shift 是本地班次，token 是门店作用域身份。
     * 异常与错误: 门店不符或通知未保存时抛错。
     */
    public suspend fun publishBackendOpenIdentity(
        shift: PosShiftSessionSnapshot,
        token: ShopDataScopeToken = ShopDataScope.captureToken()
    ) {
        // Publishes the shift exactly as passed; it is not re-read from the database first.
        publishShiftSnapshot(shift, token)
    }

    internal suspend fun publishCashChanged(
        shift: PosShiftSessionSnapshot,
        publicationId: String,
        token: ShopDataScopeToken
    ) {
        require(shift.shopId == token.shopId)
        ShopDataScope.requireUnchanged(token)
        val execution = currentCoroutineContext()
        // The origin is captured once here, and every later validation compares against it
        // together with cancellation.
        val validateOrigin = ShiftBusinessCommands.captureOrigin(token)
        fun validatePublishOrigin() {
            execution.ensureActive()
            validateOrigin()
        }
        // The committed snapshot with its cash and version is reused, with cashPublicationId added
        // so receivers can tell publications of the same shift apart.
        val payload = JSON.parseObject(
            encodeConfirmedShift(shift, token, ::validatePublishOrigin)
        ).fluentPut("cashPublicationId", publicationId)
        validatePublishOrigin()
        // Including publicationId in businessKey gives each cash publication of a shift its own
        // key.
        val result = OrderSyncBridge.dispatchBusinessMessage(
            BusinessMessageType.HANDOVER_CHANGED,
            payload.toJSONString(),
            businessKey = "shift_cash_${shift.shiftId}_$publicationId",
            expectedShopId = token.shopId,
            expectedShopToken = token
        )
        // A blank messageId means the notification was not saved, and that is raised as
        // IllegalStateException.
        check(result.messageId.isNotBlank()) {
            "班次现金通知尚未保存 shiftId=${shift.shiftId}"
        }
    }

    /**
     * 函数作用：读取与指定时间段有交集的班次。
     * 参数：beginAtMillis 和 endAtMillis 分别为查询开始和结束时间戳。
     * 返回值：满足时间交集条件的班次列表。
     */
    public suspend fun loadIntersectingShifts(
        beginAtMillis: Long,
        endAtMillis: Long
    ): List<PosShiftSessionSnapshot> = withContext(Dispatchers.IO) {
        // Open shifts are treated as ending at the current wall-clock time, so the result for a
        // fixed range can grow while a shift stays open.
        loadShiftRecordsSnapshot().filter { shift ->
            shift.intersects(beginAtMillis, endAtMillis, System.currentTimeMillis())
        }
    }

    internal fun loadShiftRecordsSnapshot(
        expectedToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): List<PosShiftSessionSnapshot> {
        // The loader checks the published shop binding before and after the read, so a list read
        // across a shop switch is never cached under this token.
        return shiftRecordsCache.getOrLoad(
            scopeToken = expectedToken,
            revisionProvider = { HandoverDataChangeStore.currentRevision(expectedToken.shopId)
                .shiftSnapshotRevision },
            loader = {
                ShopDataScope.requirePublishedBinding(expectedToken)
                val database = CoreDatabaseManager.getDatabase()
                database.coreKeyValueDao().loadShiftRecords(expectedToken.shopId).toList().also {
                    ShopDataScope.requirePublishedBinding(expectedToken)
                }
            }
        )
    }

    fun clearMemoryCache() {
        // Drops every cached list; the next read for each shop goes to the database.
        shiftRecordsCache.clear()
    }

    private suspend fun publishShiftSnapshot(
        shift: PosShiftSessionSnapshot,
        token: ShopDataScopeToken
    ) {
        require(shift.shopId == token.shopId)
        ShopDataScope.requireUnchanged(token)
        val localSn = OrderSyncBridge.currentLocalSn()
        check(localSn.isNotBlank()) { "班次通知缺少同步节点 shiftId=${shift.shiftId}" }
        // A snapshot with a blank sourceSn is published with this device's sync node instead; the
        // stored record is not changed.
        val effectiveShift = if (shift.sourceSn.isBlank()) shift.copy(sourceSn = localSn) else shift
        val payload = effectiveShift.toJsonObject()
        val handoverId = effectiveShift.handoverId
        if (effectiveShift.handedOver && handoverId != null) {
            // Claimed payment ids are read on the IO dispatcher, and only for a handed-over shift
            // with a handoverId, matching encodeConfirmedShift.
            payload["claimedPaymentIds"] = withContext(Dispatchers.IO) {
                CoreDatabaseManager.getDatabase().orderPaymentDao()
                    .getByHandoverId(handoverId, effectiveShift.shopId).mapNotNull { payment -> payment.id }
            }
        }
        // The key changes when start time, handover time or handover state change, for example
        // shift s1 started at 1000 and still open with handoverAtMillis 0 gives
        // shift_s1_1000_0_false.
        val result = OrderSyncBridge.dispatchBusinessMessage(
            BusinessMessageType.HANDOVER_CHANGED,
            payload.toJSONString(),
            businessKey =
                "shift_${effectiveShift.shiftId}_${effectiveShift.startAtMillis}_${effectiveShift.handoverAtMillis}_${effectiveShift.handedOver}",
            expectedShopId = token.shopId,
            expectedShopToken = token
        )
        check(result.messageId.isNotBlank()) {
            "班次通知尚未保存 shiftId=${shift.shiftId}"
        }
    }

    internal fun matchesFixedShiftIdentity(
        record: PosShiftSessionSnapshot,
        expectedShopId: Long,
        expectedShiftId: String,
        expectedStaffId: Long
    ): Boolean {
        // All three identity parts must match; staff name, role and times are ignored.
        return record.shopId == expectedShopId &&
            record.shiftId == expectedShiftId &&
            record.staffId == expectedStaffId
    }

    /**
     * 函数作用：判断班次是否与指定时间段存在交集。
     * 参数：beginAtMillis 和 endAtMillis 为时间段两端，nowAtMillis 用作未交班班次的结束时间。
     * 返回值：布尔值；true 表示存在交集。
     */
    internal fun PosShiftSessionSnapshot.intersects(
        beginAtMillis: Long,
        endAtMillis: Long,
        nowAtMillis: Long
    ): Boolean {
        // The range is normalized, so begin 2000 and end 1000 query [1000, 2000]; a shift started
        // at 1500 and still open at now 5000 intersects, because 1500 ≤ 2000 and 5000 ≥ 1000, both
        // bounds inclusive.
        val queryStartMillis = minOf(beginAtMillis, endAtMillis)
        val queryEndMillis = maxOf(beginAtMillis, endAtMillis)
        return startAtMillis <= queryEndMillis &&
            displayHandoverAtMillis(nowAtMillis) >= queryStartMillis
    }

    private fun PosShiftSessionSnapshot.displayHandoverAtMillis(nowAtMillis: Long): Long {
        // A record marked handed over but with handoverAtMillis 0 or below is treated as ending
        // now, like an open shift.
        return handoverAtMillis.takeIf { handedOver && it > 0L } ?: nowAtMillis
    }

    internal fun CoreKeyValueDao.loadShiftRecords(shopId: Long): List<PosShiftSessionSnapshot> {
        // A missing row gives an empty list, and so does unparseable text, through
        // toShiftSessionSnapshots.
        return getByKey(shiftRecordsKey(shopId))?.value?.toShiftSessionSnapshots().orEmpty()
    }

    internal fun CoreKeyValueDao.saveShiftRecords(
        records: List<PosShiftSessionSnapshot>,
        shopId: Long
    ) {
        // The whole array is rebuilt and replaces the row, so the caller must pass every record of
        // the shop, not just the changed one.
        val payload = JSONArray().apply {
            records.forEach { shift -> add(shift.toJsonObject()) }
        }.toJSONString()
        insertOrReplace(CoreKeyValueEntity(shiftRecordsKey(shopId), payload))
    }

    /**
     * One row per shop, so shops never share a record list.
     */
    private fun shiftRecordsKey(shopId: Long): String = "pos.shift_session_records.$shopId"

    private fun String.toShiftSessionSnapshots(): List<PosShiftSessionSnapshot> {
        // Unparseable text yields an empty list, and entries that are not objects or fail to
        // convert are dropped one by one.
        return runCatching {
            (JSON.parseArray(this) ?: JSONArray()).let { array ->
                (0 until array.size).mapNotNull { index -> array.getJSONObject(index)?.toShiftSessionSnapshot() }
            }
        }.getOrDefault(emptyList())
    }

    private fun String.toShiftSessionSnapshot(): PosShiftSessionSnapshot? =
        runCatching { JSON.parseObject(this)?.toShiftSessionSnapshot() }.getOrNull()

    /**
     * Missing numeric fields become 0 and missing flags false, while handoverId, totalPayment and
     * backendOpenHandoverId stay null; any conversion error makes the whole record null.
     */
    private fun JSONObject.toShiftSessionSnapshot(): PosShiftSessionSnapshot? {
        return runCatching {
            PosShiftSessionSnapshot(
                shopId = ShopDataScope.resolveIncomingShopId(getLong("shopId")),
                shiftId = getString("shiftId").orEmpty()
                    .ifBlank { "${getLongValue("staffId")}_${getLongValue("startAtMillis")}" },
                staffId = getLongValue("staffId"),
                staffName = getString("staffName").orEmpty(),
                staffRole = getString("staffRole").orEmpty(),
                startAtMillis = getLongValue("startAtMillis"),
                handoverAtMillis = getLongValue("handoverAtMillis"),
                handedOver = getBooleanValue("handedOver"),
                sourceSn = getString("sourceSn").orEmpty(),
                handoverId = getLong("handoverId"),
                totalPayment = getBigDecimal("totalPayment"),
                backendOpenRequest = getJSONObject("backendOpenRequest")
                    ?.let(HandoverShiftOpenRequest::fromJson),
                backendOpenHandoverId = getLong("backendOpenHandoverId")
            )
        }.getOrNull()
    }

    private fun PosShiftSessionSnapshot.toJsonObject(): JSONObject {
        // Field names match those read by toShiftSessionSnapshot, so a stored record decodes back
        // into the same fields.
        return JSONObject().fluentPut("shopId", shopId)
            .fluentPut("shiftId", shiftId)
            .fluentPut("staffId", staffId)
            .fluentPut("staffName", staffName)
            .fluentPut("staffRole", staffRole)
            .fluentPut("startAtMillis", startAtMillis)
            .fluentPut("handoverAtMillis", handoverAtMillis)
            .fluentPut("handedOver", handedOver)
            .fluentPut("sourceSn", sourceSn)
            .fluentPut("handoverId", handoverId)
            .fluentPut("totalPayment", totalPayment)
            .fluentPut("backendOpenRequest", backendOpenRequest)
            .fluentPut("backendOpenHandoverId", backendOpenHandoverId)
    }
}
