/*
 * Serves desk data for the current shop: single desk and record reads from Room, a query result
 * cached in memory per shop and order revision, batched writes of remote desk status changes,
 * writes of remote desk payloads followed by cache republishing, and desk cleaning commands. Full
 * queries go through loadDeskQueryResultBlocking, which under cacheLock reuses the snapshot while
 * it is fresh and otherwise rebuilds it through refreshDeskQueryCacheLocked; peekDeskQueryResult
 * and isCacheReady only inspect the snapshot. Remote status changes are split by
 * DeskStatusMutationBatch.partition and each batch runs applyRemoteDeskStatusBatchBlocking inside
 * a shop-scoped transaction. Most paths take a shop token first and call
 * ShopDataScope.requireUnchanged again after reading or writing.
 */
package com.selvero.xyxpos.core.util

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskFilterParams
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskPayloadParser
import com.selvero.xyxpos.core.data.desk.DeskQueryCacheSnapshot
import com.selvero.xyxpos.core.data.desk.DeskQueryResult
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskRuntimeRecoveryBaseline
import com.selvero.xyxpos.core.data.desk.DeskRuntimeSnapshot
import com.selvero.xyxpos.core.data.desk.DeskSnapshotWriter
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskStatusMutationApplyResult
import com.selvero.xyxpos.core.data.desk.DeskStatusMutationBatch
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.desk.applyDeskStatusBatches
import com.selvero.xyxpos.core.data.desk.isRuntimeActive
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.OrderProcessOperatorResolver
import com.selvero.xyxpos.core.data.order.DeskRecordOrderGroupResolver
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersions
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.Dispatchers
import java.util.UUID
import kotlinx.coroutines.withContext

object DeskInfoUtil {
    private const val TAG = "mDeskInfo"
    // 按店铺与订单版本缓存的桌台查询结果。
    @Volatile
    private var cachedDeskSnapshot: DeskQueryCacheSnapshot? = null
    /**
     * Guards the check-and-rebuild and the clearing of cachedDeskSnapshot; the fast paths read the
     * volatile field without it and so see either the old or the new snapshot.
     */
    private val cacheLock = Any()

    /**
     * One remote desk record with the statuses it reports per desk id; when its batch is applied
     * the record id must be positive or the batch throws.
     */
    data class RemoteDeskStatusMutation(
        val record: DeskRecordEntity,
        val statusByDeskId: Map<Long, DeskStatusEnum>,
    )

    /**
     * Moves the blocking read onto the IO dispatcher; the shop filter is the shop current when the
     * blocking call runs.
     */
    suspend fun loadDeskInfo(deskId: Long): DeskInfoEntity? {
        return withContext(Dispatchers.IO) {
            loadDeskInfoBlocking(deskId)
        }
    }

    suspend fun loadDeskRecord(recordId: Long): DeskRecordEntity? {
        return withContext(Dispatchers.IO) {
            loadDeskRecordBlocking(recordId)
        }
    }

    suspend fun loadActiveDeskRecordByDeskId(deskId: Long): DeskRecordEntity? {
        return withContext(Dispatchers.IO) {
            loadActiveDeskRecordByDeskIdBlocking(deskId)
        }
    }

    /**
     * 读取桌台运行态。
     *
     * 这里回到 Room 并捕获店铺 token，在同一事务中读取桌台与活动记录，读取后校验店铺未切换。
     */
    internal suspend fun loadDeskRuntimeSnapshot(deskId: Long): DeskRuntimeSnapshot = withContext(Dispatchers.IO) {
        // The token is taken before waiting for initialization, so the snapshot belongs to the
        // shop that was current when the call began.
        val shopToken = ShopDataScope.captureToken()
        CoreDatabaseManager.awaitInitialized()
        val database = CoreDatabaseManager.database
        // Desk and active record are read in one transaction so they agree with each other, and
        // the captured shop is re-checked before the snapshot is returned.
        database.runInTransaction<DeskRuntimeSnapshot> {
            DeskRuntimeSnapshot(
                scope = shopToken,
                desk = database.deskInfoDao().getById(deskId, shopToken.shopId),
                activeRecord = database.deskRecordDao().getActiveByDeskId(deskId, shopToken.shopId),
            )
        }.also { ShopDataScope.requireUnchanged(shopToken) }
    }

    /**
     * Uses the cached query with default filters, so a stale snapshot means a full rebuild from
     * the database here.
     */
    fun loadDeskAreasBlocking(): List<DeskAreaEntity> {
        return loadDeskQueryResultBlocking().areas
    }

    fun loadDeskInfoBlocking(deskId: Long): DeskInfoEntity? {
        val shopToken = ShopDataScope.requireCurrentShopId()
        return CoreDatabaseManager.database.deskInfoDao().getById(deskId, shopToken)
    }

    /** 优先读取已经发布过的桌台快照；快照不新鲜时走完整的桌台查询。 */
    fun loadDeskInfoSnapshotBlocking(deskId: Long): DeskInfoEntity? {
        val shopToken = ShopDataScope.requireCurrentShopId()
        val snapshot = cachedDeskSnapshot
        // Fast path without cacheLock; a snapshot for another shop or an older order revision
        // falls through to the locked query.
        if (snapshot != null && snapshot.isFreshFor(shopToken, OrderSyncBridge.currentOrderRevision())) {
            return snapshot.deskInfo(deskId)
        }
        // The fallback may rebuild the cache, then finds the desk by id; a desk the shop does not
        // have gives null.
        return loadDeskQueryResultBlocking().desks.firstOrNull { it.id == deskId }
    }

    /** 按记录 id 读取桌台记录，只返回当前店铺范围内的记录。 */
    fun loadDeskRecordBlocking(recordId: Long): DeskRecordEntity? {
        // This DAO lookup takes no shop id; the deptId check afterwards hides records owned by
        // shops outside the current scope.
        val record = CoreDatabaseManager.database.deskRecordDao().getById(recordId)
        return record?.takeIf { entity -> ShopDataScope.contains(entity.deptId) }
    }

    /** 读取桌台的活动记录，只返回当前店铺范围内的记录。 */
    fun loadActiveDeskRecordByDeskIdBlocking(deskId: Long): DeskRecordEntity? {
        val record = CoreDatabaseManager.database.deskRecordDao().getActiveByDeskId(deskId)
        return record?.takeIf { entity -> ShopDataScope.contains(entity.deptId) }
    }

    fun loadDeskQueryResultBlocking(
        filterParams: DeskFilterParams = DeskFilterParams()
    ): DeskQueryResult {
        val shopToken = ShopDataScope.requireCurrentShopId()
        // Freshness is tested again inside the lock, so two threads holding a stale snapshot do
        // not both rebuild it one after the other.
        val result = synchronized(cacheLock) {
            val snapshot = cachedDeskSnapshot?.takeIf { it.isFreshFor(shopToken, OrderSyncBridge.currentOrderRevision()) }
            snapshot?.queryResult ?: refreshDeskQueryCacheLocked(shopToken)
        }
        // Filtering works on a copy after the lock is released, so the cached result keeps every
        // desk of the shop.
        return result.filterBy(filterParams)
    }

    // 只读取已经发布的内存快照，不查询 SQLite。
    fun peekDeskQueryResult(filterParams: DeskFilterParams = DeskFilterParams()): DeskQueryResult? {
        // Null when no shop is selected or the snapshot is missing or stale; callers must handle a
        // cold cache themselves.
        val shopToken = ShopDataScope.currentShopIdOrNull() ?: return null
        val result = cachedDeskSnapshot
            ?.takeIf { it.isFreshFor(shopToken, OrderSyncBridge.currentOrderRevision()) }
            ?.queryResult
            ?: return null
        return result.filterBy(filterParams)
    }

    /** 判断当前店铺是否已有可直接消费的桌台内存快照。 */
    fun isCacheReady(): Boolean {
        val shopToken = ShopDataScope.currentShopIdOrNull() ?: return false
        return cachedDeskSnapshot?.isFreshFor(shopToken, OrderSyncBridge.currentOrderRevision()) == true
    }

    fun parseDeskRecordPayload(value: Any?): DeskRecordEntity? {
        return DeskPayloadParser.parseDeskRecordEntity(value)
    }

    fun parseDeskInfoPayload(value: Any?): DeskInfoEntity? {
        return DeskPayloadParser.parseDeskInfo(value)
    }

    /**
     * 把远端桌台状态变更按批次落库。
     *
     * 每个批次在同一个事务里提交；失败的批次记录日志。
     */
    fun applyRemoteDeskStatusMutationsBlocking(
        database: CoreRoomDatabase,
        mutations: List<RemoteDeskStatusMutation>,
        forcedStatusByDeskId: Map<Long, DeskStatusEnum>,
        expectedScope: ShopDataScopeToken,
        onCommitted: (Int) -> Unit,
        validateExecution: () -> Unit,
        snapshotVersion: TableStatusSnapshotVersion? = null,
        advanceSnapshotVersion: Boolean = true,
    ): DeskStatusMutationApplyResult {
        // validateExecution is called before, between and after the phases, giving the caller a
        // hook at each step; the scope is re-checked at the same points.
        validateExecution()
        val shopToken = ShopDataScope.requireUnchanged(expectedScope)
        // Only positive ids are looked up and duplicates collapse, so each record is fetched once.
        val recordIds = mutations.mapNotNull { it.record.id?.takeIf { id -> id > 0L } }.distinct()
        // Ids go to the DAO in chunks of 900, e.g. 2000 ids run as queries of 900, 900 and 200;
        // the resulting map from record id to stored deskId is handed to partition.
        val recordDeskIds = recordIds.chunked(900).flatMap { chunked ->
            database.deskRecordDao().getByIds(chunked, shopToken)
        }.associate { record -> requireNotNull(record.id) to record.deskId }

        validateExecution()
        ShopDataScope.requireUnchanged(expectedScope)
        // The failed callback logs the error with the whole batch serialized as JSON; committed is
        // forwarded to onCommitted, and each batch is written by
        // applyRemoteDeskStatusBatchBlocking with the same scope and version arguments.
        val setResult = applyDeskStatusBatches(
            batches = DeskStatusMutationBatch.partition(mutations, forcedStatusByDeskId, recordDeskIds),
            failed = { batch, error ->
                CoreLogger.e(
                    TAG,
                    "table status batch failed shopId=$shopToken batch=${JSON.toJSONString(batch)}",
                    error,
                )
            },
            committed = onCommitted,
            apply = { batch ->
                applyRemoteDeskStatusBatchBlocking(
                    database,
                    batch.mutations,
                    batch.forcedStatuses,
                    expectedScope,
                    validateExecution,
                    snapshotVersion,
                    advanceSnapshotVersion,
                )
            },
        )
        validateExecution()
        ShopDataScope.requireUnchanged(expectedScope)
        return setResult
    }

    /**
     * Returns the rows a batch changed: records inserted, records deactivated and desks whose
     * useStatus changed. With a snapshot version, only desks and records that
     * TableStatusSnapshotVersions accepts for that version are written.
     */
    private fun applyRemoteDeskStatusBatchBlocking(
        database: CoreRoomDatabase,
        mutations: List<RemoteDeskStatusMutation>,
        forcedStatusByDeskId: Map<Long, DeskStatusEnum>,
        expectedShopToken: ShopDataScopeToken,
        validateCurrentContext: () -> Unit,
        tableStatusSnapshotVersion: TableStatusSnapshotVersion?,
        rememberSnapshotVersion: Boolean,
    ): Int {
        validateCurrentContext()
        ShopDataScope.requireUnchanged(expectedShopToken)
        // An empty batch returns 0 without opening a transaction.
        if (mutations.isEmpty() && forcedStatusByDeskId.isEmpty()) {
            return 0
        }
        // Filled inside the transaction lambda and read after it returns.
        var changedRows = 0
        ShopScopedDatabaseTransaction.run(
            database = database,
            token = expectedShopToken,
            validateOrigin = validateCurrentContext,
        ) {
            val shopToken = ShopDataScope.requireUnchanged(expectedShopToken)
            // Gathers desk ids from forced statuses, record deskIds and reported statuses into an
            // insertion-ordered set, keeping those the version accepts; without a version every id
            // is kept.
            val affectedDeskIds = (
                forcedStatusByDeskId.keys +
                    mutations.flatMap { mutation -> listOfNotNull(mutation.record.deskId) + mutation.statusByDeskId.keys }
                ).let { rawDeskIds ->
                rawDeskIds.filterTo(linkedSetOf()) { deskId ->
                    tableStatusSnapshotVersion == null || TableStatusSnapshotVersions.accepts(
                        database,
                        expectedShopToken,
                        deskId,
                        tableStatusSnapshotVersion,
                    )
                }
            }
            // A record without a positive id throws from requireNotNull inside the transaction.
            val affectedRecordIds = mutations
                .map { mutation ->
                    requireNotNull(mutation.record.id?.takeIf { id -> id > 0L }) { "远端桌台记录缺少有效主键" }
                }
                .filterTo(linkedSetOf()) { recordId ->
                    tableStatusSnapshotVersion == null || TableStatusSnapshotVersions.acceptsRecord(
                        database,
                        expectedShopToken,
                        recordId,
                        tableStatusSnapshotVersion,
                    )
                }
            // When nothing is accepted there are no writes and no version bookkeeping, and 0 is
            // returned.
            if (affectedDeskIds.isEmpty() && affectedRecordIds.isEmpty()) return@run
            // A mutation whose record was not accepted is dropped whole; the others keep only
            // statuses for accepted desks.
            val acceptedMutations = mutations
                .filter { mutation -> mutation.record.id in affectedRecordIds }
                .map { mutation ->
                    mutation.copy(
                        statusByDeskId = mutation.statusByDeskId.filterKeys { deskId -> deskId in affectedDeskIds },
                    )
                }
            val acceptedForcedStatusByDeskId = forcedStatusByDeskId.filterKeys { deskId -> deskId in affectedDeskIds }
            // Taken before any write and checked with requireUnchanged after the writes, still
            // inside the transaction.
            val projectionCleanup = ConfirmedLocalMutation.captureOrderProjectionPendingRows(
                database = database,
                token = expectedShopToken,
            )
            val recordIds = acceptedMutations.mapNotNull { mutation -> mutation.record.id?.takeIf { it > 0L } }.distinct()
            // The stored copies serve as the comparison base for writes and as the fallback values
            // below.
            val currentRecords = recordIds.chunked(900).flatMap { chunked ->
                database.deskRecordDao().getByIds(chunked, shopToken)
            }.associateBy { record -> requireNotNull(record.id) }

            val runtimeRecords = acceptedMutations.map { it.record }.map { record ->
                val recordId = checkNotNull(record.id?.takeIf { id -> id > 0L }) { "远端桌台记录缺少有效主键" }
                val ownerShopId = record.deptId
                // A record belonging to another shop throws and fails the whole batch.
                require(ownerShopId == shopToken) {
                    "远端桌台记录不属于当前店铺：recordId=$recordId expected=$shopToken actual=${record.deptId}"
                }
                val currentRecord = currentRecords[recordId]
                // An active incoming record on a desk that was not accepted keeps the stored desk,
                // status, flow status and close time, while its other fields still come from
                // remote. E.g. active on rejected desk 7 with no stored record gives status false
                // and flow EMPTY.
                val withRuntimeTruth = if (record.isRuntimeActive() && record.deskId !in affectedDeskIds) {
                    // 桌台未被快照版本接受时，沿用本地记录的桌台、状态、流程状态与关台时间；本地没有记录时按空台处理。
                    record.copy(
                        deskId = currentRecord?.deskId ?: record.deskId,
                        status = currentRecord?.status ?: false,
                        deskFlowStatus = currentRecord?.deskFlowStatus ?: "EMPTY",
                        closeTime = currentRecord?.closeTime ?: record.closeTime,
                    )
                } else {
                    record
                }
                withRuntimeTruth
            }
            // Data-class equality decides; an identical record is neither written nor counted.
            val changedRecords = runtimeRecords.filter { record -> currentRecords[record.id] != record }
            if (changedRecords.isNotEmpty()) {
                database.deskRecordDao().insertAll(changedRecords)
            }

            // Forced statuses are put last, so they override mutation statuses, and among
            // mutations the later one wins; e.g. a mutation status for desk 3 plus a forced EMPTY
            // for desk 3 ends as EMPTY.
            val finalStatusByDeskId = linkedMapOf<Long, DeskStatusEnum>()
            acceptedMutations.forEach { mutation -> finalStatusByDeskId.putAll(mutation.statusByDeskId) }
            finalStatusByDeskId.putAll(acceptedForcedStatusByDeskId)
            // Every desk whose final status is EMPTY has its records deactivated, and the counts
            // the DAO returns add to changedRows.
            finalStatusByDeskId
                .filterValues { it == DeskStatusEnum.EMPTY }
                .keys
                .toList()
                .chunked(900)
                .forEach { chunked ->
                    changedRows += database.deskRecordDao().deactivateForAuthoritativeEmpty(chunked, shopToken)
                }

            // For each accepted desk with incoming active records, other stored active records on
            // it are deactivated; e.g. stored active 10 and 11 with incoming 11 leaves 10
            // deactivated.
            runtimeRecords
                .filter { record -> record.isRuntimeActive() && record.deskId in affectedDeskIds }
                .groupBy { record -> requireNotNull(record.deskId) }
                .forEach { (deskId, records) ->
                    val incomingActiveIds = records.mapNotNull { record -> record.id }.toSet()
                    val obsoleteIds = database.deskRecordDao().getActiveRecordsByDeskId(deskId, shopToken)
                        .mapNotNull { record -> record.id }
                        .filterNot { id -> id in incomingActiveIds }
                    obsoleteIds.chunked(900).forEach { chunked ->
                        changedRows += database.deskRecordDao().deactivateRuntimeRecords(chunked, shopToken)
                    }
                }

            // Only desks with a final status are loaded; ids the shop lacks give no row and are
            // skipped.
            val currentDesks = finalStatusByDeskId.keys.toList().chunked(900).flatMap { chunked ->
                database.deskInfoDao().getByIds(chunked, shopToken)
            }
            val updateAllList = currentDesks.mapNotNull { currentDesk ->
                val status = finalStatusByDeskId[currentDesk.id] ?: return@mapNotNull null
                // A stored useStatus equal to remoteValue after trimming and ignoring case is left
                // alone and not counted.
                if (currentDesk.useStatus?.trim()?.equals(status.remoteValue, ignoreCase = true) == true) {
                    null
                } else {
                    currentDesk.copy(useStatus = status.remoteValue)
                }
            }
            if (updateAllList.isNotEmpty()) {
                database.deskInfoDao().updateAll(updateAllList)
            }
            // Deactivation counts were added above; this adds inserted records and updated desks.
            changedRows += changedRecords.size + updateAllList.size
            projectionCleanup.requireUnchanged()
            ShopDataScope.requireUnchanged(expectedShopToken)
            // When asked, versions are stored for the final desk statuses and for every accepted
            // record id, unchanged ones included.
            if (tableStatusSnapshotVersion != null && rememberSnapshotVersion) {
                TableStatusSnapshotVersions.record(
                    database = database,
                    token = expectedShopToken,
                    statuses = finalStatusByDeskId,
                    version = tableStatusSnapshotVersion,
                )
                TableStatusSnapshotVersions.recordRecords(
                    database = database,
                    token = expectedShopToken,
                    recordIds = runtimeRecords.mapNotNull { it.id }.toSet(),
                    version = tableStatusSnapshotVersion,
                )
            }
            // The publication is recorded in the same transaction, and only when something
            // changed.
            if (changedRows > 0) {
                DeskViewPublicationStore.recordInTransaction(database, expectedShopToken)
            }
        }
        // Checked again after the transaction has finished, before the count is returned.
        ShopDataScope.requireUnchanged(expectedShopToken)
        validateCurrentContext()
        return changedRows
    }

    /**
     * 把远端桌台 payload 交给 [DeskSnapshotWriter] 写库，之后在事务外重建桌台/订单缓存。
     *
     * 写库失败时仍会发布缓存；发布缓存的异常作为附加异常挂到写库异常上，再抛出写库异常。
     */
    fun syncRemoteDeskPayloadBlocking(
        body: JSONObject,
        runtimeRecoveryBaseline: DeskRuntimeRecoveryBaseline? = null,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ): DeskInfoSyncResult {
        // The writer collects the row count and failures read after apply.
        val snapshotWriter = DeskSnapshotWriter(database, expectedShopToken)
        // Deferred so it can run both after success and after a failed write, inside writer step
        // "publish desk caches" with the shop re-checked.
        val publishCaches = {
            snapshotWriter.step("publish desk caches") {
                ShopDataScope.withUnchanged(expectedShopToken) {
                    refreshAllCachesBlocking()
                }
            }
        }
        try {
            snapshotWriter.apply(body, runtimeRecoveryBaseline)
        } catch (error: Throwable) {
            try {
                publishCaches()
            } catch (publishError: Throwable) {
                // Throwable.addSuppressed throws IllegalArgumentException when given the same
                // instance, hence the identity check.
                if (error !== publishError) {
                    error.addSuppressed(publishError)
                }
            }
            throw error
        }
        // On success the caches are published before the result is built; a failure here
        // propagates with no result.
        publishCaches()
        // changed is true exactly when rowCount is positive.
        return DeskInfoSyncResult(
            rowCount = snapshotWriter.rowCount,
            changed = snapshotWriter.rowCount > 0,
            failures = snapshotWriter.failures.toList(),
        )
    }

    /**
     * Builds the cleaning command for the desk in the token's shop. Unless it is a forced reset,
     * the desk must have a record waiting for cleaning (the expected one when named). The operator
     * is the signed-in staff member, when there is one.
     */
    fun buildDeskCleaningCommandInScope(
        db: CoreRoomDatabase,
        deskId: Long,
        allowSettledOrderRepair: Boolean,
        forceReset: Boolean,
        expectedRecordId: Long?,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): DeskCleaningCommand {
        // Both checks and validateExecution run before anything is read and again before the
        // command is returned.
        validateExecution()
        if (!forceReset) {
            requireDeskCleaningAllowedBlock(deskId, expectedRecordId, token, db)
        }
        // The staff identity is an id and name pair; a non-positive id leaves both operator fields
        // null.
        val operator = OrderProcessOperatorResolver.resolveStaffIdentity(db, token)
            ?.takeIf { it.first > 0L }
        // Each call gets a fresh random commandId, so repeated calls give distinct commands;
        // automatic mirrors allowSettledOrderRepair.
        val command = DeskCleaningCommand(
            commandId = UUID.randomUUID().toString(),
            shopId = token.shopId,
            sourceSn = OrderSyncBridge.currentLocalSn(),
            deskId = deskId,
            expectedRecordId = expectedRecordId,
            automatic = allowSettledOrderRepair,
            operatorId = operator?.first,
            operatorName = operator?.second,
            forceReset = forceReset
        )
        command.requireValid()
        validateExecution()
        return command
    }

    /**
     * After this the next query for any shop rebuilds from the database.
     */
    fun clearCache() {
        synchronized(cacheLock) {
            cachedDeskSnapshot = null
        }
    }

    // 在缓存锁内借助 token 的已发布绑定清空桌台快照。
    internal fun invalidateCommittedDeskView(token: ShopDataScopeToken) = synchronized(cacheLock) {
        ShopDataScope.withPublishedBinding(token) { cachedDeskSnapshot = null }
    }

    /**
     * Rebuilds unconditionally, even when the snapshot is fresh.
     */
    fun refreshDeskQueryCacheBlocking(): DeskQueryResult {
        val shopToken = ShopDataScope.requireCurrentShopId()
        return synchronized(cacheLock) {
            refreshDeskQueryCacheLocked(shopToken)
        }
    }

    /**
     * 重建桌台查询缓存，并刷新订单的桌台快照缓存。
     */
    fun refreshAllCachesBlocking(): DeskQueryResult {
        // The desk cache is rebuilt first, then the order table snapshot cache.
        val deskQueryResult = refreshDeskQueryCacheBlocking()
        OrderUtil.refreshTableSnapshotCache()
        return deskQueryResult
    }

    private fun refreshDeskQueryCacheLocked(shopToken: Long): DeskQueryResult {
        // Read before the database, so if the revision moves during the read the snapshot carries
        // the older value.
        val orderRevision = OrderSyncBridge.currentOrderRevision()
        val queryResult = readDeskQueryResultFromDatabase(shopToken)
        // The snapshot is stored only if the shop is still the one the data was read for.
        ShopDataScope.requireUnchanged(shopToken)
        cachedDeskSnapshot = DeskQueryCacheSnapshot(shopToken, orderRevision, queryResult)
        return queryResult
    }

    private fun readDeskQueryResultFromDatabase(shopToken: Long): DeskQueryResult {
        val database = CoreDatabaseManager.database
        val areas = database.deskAreaDao().getAll(shopToken)
        val models = database.deskModelDao().getAll(shopToken)
        val areasById = areas.associateBy { it.id }
        val modelsById = models.associateBy { it.id }
        // Records without a deskId are dropped; with several active records on one desk,
        // associateBy keeps the last.
        val activeRecords = database.deskRecordDao().getActiveRecords(shopToken)
            .filter { it.deskId != null }
        val recordByDeskId = activeRecords.associateBy { it.deskId!! }
        val activeRecordIds = activeRecords.mapNotNull { it.id }
        // No active records means no order query at all.
        val orderEntities = if (activeRecordIds.isEmpty()) {
            emptyList()
        } else {
            database.orderInfoDao().getByDeskRecordIds(activeRecordIds, shopToken)
        }
        val orderIdsByDeskId = DeskRecordOrderGroupResolver.resolveOrderIdsByDeskId(activeRecords, orderEntities)
        // Desks are filled in place with model, area and active record; an unknown or null id
        // leaves that field null.
        val desks = database.deskInfoDao().getAll(shopToken).onEach { desk ->
            desk.deskModel = desk.modelId?.let { modelsById[it] }
            desk.deskArea = desk.areaId?.let { areasById[it] }
            desk.deskRecord = recordByDeskId[desk.id]
        }
        return DeskQueryResult(
            areas = areas,
            models = models,
            desks = desks,
            activeDeskRecordMap = recordByDeskId,
            activeOrderIdsByDeskId = orderIdsByDeskId,
        )
    }

    private fun DeskQueryResult.filterBy(filterParams: DeskFilterParams): DeskQueryResult {
        // With no filter set the same instance is returned.
        if (filterParams.areaId == null && filterParams.modelId == null && filterParams.lifecycleStatus == null) {
            return this
        }
        val filteredDesks = desks.filter { desk ->
            val matchesArea = filterParams.areaId?.let { desk.areaId == it } ?: true
            val matchesModel = filterParams.modelId?.let { desk.modelId == it } ?: true
            // useStatus is matched case-insensitively against storageValue; a null or unknown
            // value gives null, which matches no lifecycle filter.
            val deskStatus = DeskLifecycleStatus.entries.firstOrNull { status ->
                status.storageValue.equals(desk.useStatus, ignoreCase = true)
            }
            val matchesStatus = filterParams.lifecycleStatus?.let { deskStatus == it } ?: true
            matchesArea && matchesModel && matchesStatus
        }
        return copy(desks = filteredDesks)
    }
}
