/*
 * Projects backend desk-opening records and single-desk status payloads into the local Room tables
 * for the current shop scope. Both entry points check scope and write authority first. Inside one
 * transaction they confirm that the baseline and the pending order rows have not changed, merge
 * backend fields over local order-side fields, write only rows that differ, and register desk view
 * and desk mutation publications. After commit they request those publications and wake the auto
 * table-clear policy and the pending settlement recovery for the affected record.
 */
package com.selvero.xyxpos.core.data.realdata

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskPayloadParser
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.order.BackendOpenOrderRecoveryCoordinator
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.DeskMutationPublicationStore
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.order.requireCurrentBackendProjectionAuthority
import com.selvero.xyxpos.core.data.order.requireExactBackendProjectionFenceInCurrentTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/** 后台开桌记录和单桌详情的本地投影落库入口。 */
object BackendDeskProjectionStore {
    /**
     * changedCount is the number of row writes made in the transaction; zero means the local
     * projection already matched the backend.
     */
    data class ApplyResult(
        val changedCount: Int,
    )

    /**
     * A null incoming writes nothing, but it still runs the transaction checks and requests
     * publications; only the follow-up dispatch is skipped.
     */
    fun applyDeskRecord(
        recordId: Long,
        incoming: DeskRecordEntity?,
        expectedScope: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority,
        baseline: BackendDeskRefreshBaseline,
    ): ApplyResult {
        require(recordId > 0L) { "后台开桌记录缺少有效主键" }
        requireCurrentBackendProjectionAuthority(expectedScope, writeAuthority)
        /**
         * The baseline must belong to this scope and record, because its database and its
         * unchanged check are reused below.
         */
        require(
            baseline.token == expectedScope &&
                baseline.recordId == recordId,
        )
        val database = baseline.database
        var changed = 0
        /**
         * Every read, write and publication registration happens in this transaction, so a failed
         * require or check throws and rolls back all writes.
         */
        database.runInTransaction {
            // The returned department id filters every DAO lookup below, which keeps records from
            // another shop invisible.
            val scopeDeptId = ShopDataScope.requireUnchanged(expectedScope)
            baseline.requireUnchanged()
            // Snapshot of pending order-projection rows; it is compared again at the end so that a
            // concurrent confirmed local mutation aborts this projection.
            val pendingRows = ConfirmedLocalMutation.captureOrderProjectionPendingRows(
                database,
                expectedScope,
            )
            val current = database.deskRecordDao()
                .getById(recordId = recordId, deptId = scopeDeptId)
            if (incoming != null) {
                require(
                    incoming.id == recordId &&
                        incoming.deptId == scopeDeptId,
                ) {
                    "后台开桌记录不属于当前店铺或推送主键 recordId=$recordId"
                }
                // A null or non-positive deskId fails here rather than storing an orphan record.
                val parentDeskId = requireNotNull(
                    incoming.deskId?.takeIf { it > 0L },
                ) { "后台开桌记录缺少父桌台 recordId=$recordId" }
                // Guards against an existing record being moved to a different parent desk.
                BackendDeskProjectionPolicy.requireStableParent(
                    existingRecordId = current?.id,
                    existingDeskId = current?.deskId,
                    incomingRecordId = incoming.id,
                    incomingDeskId = parentDeskId,
                    orderType = OrderType.DINE_IN,
                )
                require(
                    database.deskInfoDao()
                        .getById(deskId = parentDeskId, deptId = scopeDeptId) != null,
                ) {
                    "后台开桌记录父桌台不存在或已换店 recordId=$recordId deskId=$parentDeskId"
                }
                // Example: when current.deskFlowStatus equals EMPTY's storage value and
                // incoming.status is true, the stored status becomes false. deskFlowStatus always
                // comes from current, so it is null for a new record.
                val expected = mergeBackendRecord(
                    incoming = incoming,
                    existing = current,
                ).copy(
                    // 本地已清台的记录不再被后台置为占用；开台流转状态保留本地值。
                    status = if (current?.deskFlowStatus == DeskLifecycleStatus.EMPTY.storageValue) {
                        false
                    } else {
                        incoming.status
                    },
                    deskFlowStatus = current?.deskFlowStatus,
                )
                // Data class equality: an identical row causes no insert, no count and no mutation
                // publication.
                if (current != expected) {
                    database.deskRecordDao().insert(expected)
                    changed++
                    DeskMutationPublicationStore.recordInTransaction(
                        database = database,
                        token = expectedScope,
                        deskId = parentDeskId,
                        recordId = recordId,
                    )
                }
            }
            if (changed > 0) {
                // 记录变化后在同一事务内登记桌台视图发布。
                DeskViewPublicationStore.recordInTransaction(
                    database = database,
                    token = expectedScope,
                )
            }
            // End-of-transaction rechecks of pending rows, the projection fence and the scope; any
            // change throws and rolls back the insert.
            pendingRows.requireUnchanged()
            requireExactBackendProjectionFenceInCurrentTransaction(writeAuthority)
            ShopDataScope.requireUnchanged(expectedScope)
        }
        /**
         * Requested after commit, even when nothing changed.
         */
        DeskViewPublicationStore.request(database, expectedScope)
        DeskMutationPublicationStore.request(database, expectedScope)
        /**
         * Follow-up runs for every non-null incoming, including when changedCount is zero.
         */
        if (incoming != null) {
            dispatchRecordFollowUp(database, recordId, expectedScope)
        }
        return ApplyResult(changedCount = changed)
    }

    /**
     * Applies one desk's backend runtime state. It updates the desk useStatus, upserts the
     * attached record and deactivates the desk's other active records.
     */
    fun applyDeskStatus(
        incoming: DeskInfoEntity,
        expectedScope: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority,
        baseline: BackendDeskRefreshBaseline,
    ): ApplyResult {
        requireCurrentBackendProjectionAuthority(expectedScope, writeAuthority)
        require(
            baseline.token == expectedScope &&
                baseline.deskId == incoming.id,
        )
        val database = baseline.database
        var changed = 0
        var followUpRecordId: Long? = null
        database.runInTransaction {
            val scopeDeptId = ShopDataScope.requireUnchanged(expectedScope)
            // A null or non-positive id throws IllegalStateException, and the transaction is
            // abandoned.
            val deskId = checkNotNull(incoming.id?.takeIf { it > 0L }) {
                "后台单桌详情缺少有效桌台主键"
            }
            require(incoming.deptId == scopeDeptId) {
                "后台单桌详情不属于当前店铺 deskId=$deskId"
            }
            // Backend runtime state may only update a desk that already exists locally in this
            // shop.
            val currentDesk = requireNotNull(
                database.deskInfoDao().getById(
                    deskId = deskId,
                    deptId = scopeDeptId,
                ),
            ) {
                "后台运行态不能创建缺失的桌台主数据 deskId=$deskId"
            }
            baseline.requireUnchanged()
            val pendingRows = ConfirmedLocalMutation.captureOrderProjectionPendingRows(
                database,
                expectedScope,
            )
            val nextStatus = DeskStatusEnum.fromValue(incoming.useStatus)
            // When the next status is EMPTY, the attached record is ignored, so no record is
            // written and every active record is treated as stale.
            var targetRecord = incoming.deskRecord.takeUnless {
                nextStatus == DeskStatusEnum.EMPTY
            }
            // Read before any write, so inserting the target record cannot change this list.
            val currentRuntimeRecords = database.deskRecordDao()
                .getActiveRecordsByDeskId(deskId = deskId, deptId = scopeDeptId)
            if (targetRecord != null) {
                val targetId = requireNotNull(targetRecord.id?.takeIf { it > 0L })
                require(
                    targetRecord.deptId == scopeDeptId &&
                        targetRecord.deskId == deskId,
                ) {
                    "后台桌态附带开台归属错误 record=$targetRecord desk=$incoming"
                }
                val current = database.deskRecordDao().getById(targetId, scopeDeptId)
                BackendDeskProjectionPolicy.requireStableParent(
                    existingRecordId = current?.id,
                    existingDeskId = current?.deskId,
                    incomingRecordId = targetId,
                    incomingDeskId = deskId,
                    orderType = OrderType.DINE_IN,
                )
                // USING and DINING take the backend closeTime even when it is null, which clears
                // the local value. Example: for TO_BE_CLEANED with a backend null and a local
                // close time, the local value is kept. This overrides the closeTime preference set
                // in mergeBackendRecord.
                val expected = mergeBackendRecord(
                    incoming = targetRecord,
                    existing = current,
                )
                    .copy(
                        // 使用中和就餐中以后台结束时间为准，其余状态缺失时沿用本地结束时间。
                        closeTime = when (nextStatus) {
                            DeskStatusEnum.USING,
                            DeskStatusEnum.DINING,
                            -> targetRecord.closeTime
                            else -> targetRecord.closeTime ?: current?.closeTime
                        },
                    )
                // The normalized record, not the merged one, is what gets compared, stored and
                // verified.
                val normalized = DeskPayloadParser.normalizeRecoveryRecord(
                    record = expected,
                    currentDeskLifecycleStatus = nextStatus.lifecycleStatus,
                )
                if (current != normalized) {
                    database.deskRecordDao().insert(normalized)
                    // Reads the row back to confirm it was stored exactly as normalized.
                    check(
                        database.deskRecordDao()
                            .getById(targetId, scopeDeptId) == normalized,
                    ) { "后台开台未保存 record=$normalized" }
                    changed++
                }
            }
            // Compares the raw useStatus values but writes nextStatus.remoteValue.
            if (incoming.useStatus != currentDesk.useStatus) {
                database.deskInfoDao().update(
                    currentDesk.copy(useStatus = nextStatus.remoteValue),
                )
                changed++
            }
            val targetRecordId = targetRecord?.id
            // Example: active ids [5, 7] with target 7 under USING gives stale [5]; under EMPTY it
            // gives stale [5, 7].
            val staleRuntimeRecordIds = currentRuntimeRecords
                .mapNotNull { it.id }
                .filterNot { recordId ->
                    nextStatus != DeskStatusEnum.EMPTY &&
                        targetRecordId != null &&
                        recordId == targetRecordId
                }
            if (staleRuntimeRecordIds.isNotEmpty()) {
                // The DAO's returned count of deactivated rows is added to changed.
                changed += database.deskRecordDao().deactivateRuntimeRecords(
                    recordIds = staleRuntimeRecordIds,
                    deptId = scopeDeptId,
                )
            }
            if (changed > 0) {
                // 没有任何开台记录时仍按桌台登记一次变更。
                val mutationKeys = (
                    staleRuntimeRecordIds +
                        listOfNotNull(targetRecordId)
                    )
                    .distinct()
                    .ifEmpty { listOf(null) }
                mutationKeys.forEach { recordKey ->
                    DeskMutationPublicationStore.recordInTransaction(
                        database = database,
                        token = expectedScope,
                        deskId = deskId,
                        recordId = recordKey,
                    )
                }
                DeskViewPublicationStore.recordInTransaction(
                    database = database,
                    token = expectedScope,
                )
            }
            // For TO_BE_CLEANED, the record that the repository picks for cleaning becomes the
            // follow-up target, even when nothing changed. Other statuses dispatch no follow-up.
            if (nextStatus == DeskStatusEnum.TO_BE_CLEANED) {
                val cleaningRecord = LocalTableOrderRepository(
                    databaseProvider = { database },
                ).loadDeskRecordForCleaning(
                    deskId = deskId,
                    expectedScope = expectedScope,
                )
                followUpRecordId = cleaningRecord?.id
            }
            pendingRows.requireUnchanged()
            requireExactBackendProjectionFenceInCurrentTransaction(writeAuthority)
            ShopDataScope.requireUnchanged(expectedScope)
        }
        DeskViewPublicationStore.request(database, expectedScope)
        DeskMutationPublicationStore.request(database, expectedScope)
        followUpRecordId?.let { recordId ->
            dispatchRecordFollowUp(database, recordId, expectedScope)
        }
        return ApplyResult(changedCount = changed)
    }

    /**
     * Runs two independent wake-ups, so a failure in the first does not stop the second.
     * Cancellation is rethrown, and any other error is only logged, so the already committed
     * projection stands.
     */
    private fun dispatchRecordFollowUp(
        database: CoreRoomDatabase,
        recordId: Long,
        token: ShopDataScopeToken,
    ) {
        runCatching {
            AutoTableClearCoordinator.applyDeskRecordPolicyAsync(
                context = CoreDatabaseManager.getApplicationContext(),
                database = database,
                recordId = recordId,
                token = token,
            )
        }.onFailure {
            if (it is CancellationException) throw it
            CoreLogger.e(
                "BackendDeskProjection",
                "后台桌台清台唤醒失败 recordId=$recordId token=$token",
                it,
            )
        }
        runCatching {
            // The recovery source is captured for this token each time, just before the settlement
            // request.
            val source = OrderSyncBridge.captureBackendOrderRecoverySource(token)
            BackendOpenOrderRecoveryCoordinator.requestPendingDeskSettlements(
                hostDatabase = database,
                source = source,
                recordId = recordId,
            )
        }.onFailure {
            if (it is CancellationException) throw it
            CoreLogger.e(
                "BackendDeskProjection",
                "后台桌台订单补查唤醒失败 recordId=$recordId token=$token",
                it,
            )
        }
    }

    /**
     * Backend fields win except for local order, member, staff and flow fields, and the creator
     * and create time when they already exist. A blank or null existing closeTime falls back to
     * the backend value.
     */
    private fun mergeBackendRecord(
        incoming: DeskRecordEntity,
        existing: DeskRecordEntity?,
    ): DeskRecordEntity =
        incoming.copy(
            orderId = existing?.orderId,
            memberId = existing?.memberId,
            memberText = existing?.memberText,
            serviceStaffText = existing?.serviceStaffText,
            createBy = existing?.createBy ?: incoming.createBy,
            createTime = existing?.createTime ?: incoming.createTime,
            closeTime = existing?.closeTime?.takeIf { it.isNotBlank() }
                ?: incoming.closeTime,
            orderFlowStatus = existing?.orderFlowStatus,
            orderType = existing?.orderType,
        )
}
