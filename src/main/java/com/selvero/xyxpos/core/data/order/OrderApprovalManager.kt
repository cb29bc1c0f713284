/*
 * Decides whether an order batch needs approval, writes a final approval result locally, and
 * submits H5 approval results to the server. resolveLocalApprovalStatus passes straight to
 * applyApprovalStatus. That method works inside one shop-scoped transaction: it updates the batch,
 * may commit inventory, may mark the order refused and reset its desk, then starts the desk
 * publication and table-clearing work once the transaction has finished. resolveH5Approval checks
 * that the batch belongs to the shop and hands off to submitH5Approval, which builds the body with
 * buildH5ApprovalRequestBody, calls the API on the IO dispatcher and reads the reply through
 * parseH5ApprovalResponse. encodeDetailToJson turns a batch into the JSON used for an audit
 * request, and the lazily created API service is the only shared state.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskOrderOccupancyPolicy
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.util.CoreTimeManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody

/**
 * Apart from the lazy API service, the object keeps no state, and each operation receives the
 * database and the shop token as arguments.
 */
object OrderApprovalManager {
    private const val TAG = "OrderApproval"

    /**
     * The service is built once, with whatever base URL CoreNetwork reports on first use, and that
     * instance is reused for every later call.
     */
    private val apiService: OrderDetailAuditApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoreNetwork.createService(OrderDetailAuditApiService::class.java, CoreNetwork.currentBaseUrl())
    }

    /**
     * One value from this is taken per operation, so the audit time, order update time and desk
     * record update time of a single resolution all match.
     */
    private fun now(): String = CoreTimeManager.currentStorageDateTime()

    /**
     * 根据收银台/服务员和自动接单配置判断是否需要审核。
     */
    fun checkNeedsApproval(
        source: ShopScanConfigSource,
        autoReceiving: Boolean?,
    ): ApprovalHandleResult =
        when {
            // Cashier and waiter sources skip approval whatever autoReceiving is. Only other
            // sources look at the flag, so a null flag is treated like false and gives PENDING.
            source == ShopScanConfigSource.CASHIER -> ApprovalHandleResult.SKIP_AUTO

            source == ShopScanConfigSource.WAITER -> ApprovalHandleResult.SKIP_AUTO

            autoReceiving == true -> ApprovalHandleResult.SKIP_AUTO

            else -> ApprovalHandleResult.PENDING
        }

    /**
     * 在本地写入审核终态，并投影到订单与桌台。
     *
     * 返回批次所属订单 ID；批次不存在或已被其它终端处理时返回 null。
     */
    fun resolveLocalApprovalStatus(
        database: CoreRoomDatabase,
        detailId: Long,
        terminalStatus: OrderApprovalStatus,
        auditorName: String,
        reason: String? = null,
        expectedShopToken: ShopDataScopeToken,
        resolvedByCurrentOperation: Boolean = true,
        validateExecution: () -> Unit = {},
    ): Long? =
        applyApprovalStatus(
            database = database,
            detailId = detailId,
            terminalStatus = terminalStatus,
            auditorName = auditorName,
            reason = reason,
            expectedShopToken = expectedShopToken,
            validateExecution = validateExecution,
            resolvedByCurrentOperation = resolvedByCurrentOperation,
        )

    /**
     * Returns the batch's order id only when the transaction body runs to its end. Every early
     * return@run leaves resolved false, so the caller gets null.
     */
    private fun applyApprovalStatus(
        database: CoreRoomDatabase,
        detailId: Long,
        terminalStatus: OrderApprovalStatus,
        auditorName: String,
        reason: String?,
        expectedShopToken: ShopDataScopeToken,
        validateExecution: () -> Unit = {},
        resolvedByCurrentOperation: Boolean,
    ): Long? {
        // A non-terminal status fails here, before any database access.
        require(terminalStatus.isTerminal) { "审核终态无效: $terminalStatus" }
        val detailDao = database.orderInfoDetailDao()
        // These locals are set inside the transaction and read after it to decide which follow-up
        // wake-ups to run.
        var resolvedOrderId: Long? = null
        var resolved = false
        var deskPublicationRecorded = false
        var cleanupRecordId: Long? = null
        // The authority is captured before the transaction opens; a null result throws
        // IllegalArgumentException before anything is read or written.
        val inventoryWriteAuthority =
            OrderApprovalInventoryCommit.captureAuthority(expectedShopToken)
                ?: throw IllegalArgumentException("审核终态只能由主 POS 写入")
        ShopScopedDatabaseTransaction.run(database, expectedShopToken, validateExecution) {
            // Validation runs at the start of the body and again at its end, so work that becomes
            // invalid part-way through fails before resolved is set.
            validateExecution()
            // 仅按当前店铺读取批次；批次不存在时不做任何写入。
            val detail = detailDao.getById(detailId, expectedShopToken.shopId) ?: return@run
            val originalOrderId = detail.orderId
            val occurredAt = now()
            // This is worked out before the INIT check and before the update, so the sibling list
            // still shows this batch as INIT. For lot 1 refused with siblings [INIT, INIT], no
            // status is PASS, so the result is true.
            val shouldMarkFirstH5Rejected =
                originalOrderId?.let { orderId ->
                    shouldMarkFirstH5OrderRejected(
                        sourceValue = detail.source,
                        sourceSn = detail.sourceSn,
                        lotNumber = detail.lotNum,
                        terminalStatus = terminalStatus,
                        siblingApprovalStatuses =
                            detailDao.getByOrderId(
                                orderId = orderId,
                                shopId = expectedShopToken.shopId,
                            ).map { it.approveStatus },
                    )
                } ?: false
            // 只处理仍处于待审核状态的批次。
            if (detail.approveStatus != "INIT") return@run
            // When the refusal is not made by this operation, the audit name is written empty and
            // the audit time null. A blank or whitespace-only reason is stored as null.
            val updatedRows =
                detailDao.resolvePendingApproval(
                    id = detailId,
                    approveStatus = terminalStatus.name,
                    auditName = if (resolvedByCurrentOperation) auditorName else "",
                    auditTime = if (resolvedByCurrentOperation) occurredAt else null,
                    remark = reason?.trim()?.takeIf { it.isNotBlank() },
                    shopId = expectedShopToken.shopId,
                )
            // Any count other than exactly one updated row ends the body with no further writes,
            // and the method then returns null.
            if (updatedRows != 1) return@run
            if (terminalStatus.approved) {
                // Inventory is committed only for an approved status, and it works from the batch
                // as it was before the update.
                OrderApprovalInventoryCommit.applyInTransaction(
                    db = database,
                    beforeDetail = detail,
                    token = expectedShopToken,
                    authority = inventoryWriteAuthority,
                )
            }
            // The order itself changes only when a refused first batch from a backend H5 source
            // has no passed sibling.
            if (shouldMarkFirstH5Rejected && originalOrderId != null) {
                val orderInfoDao = database.orderInfoDao()
                val currentOrder =
                    orderInfoDao.getByIdForShop(originalOrderId, expectedShopToken.shopId)
                val currentLifecycle = currentOrder?.let { OrderLifecycleStatus.fromStorageValue(it.orderStatus) }
                // Orders that are already settled, cancelled, returned or voided keep their status
                // and their desk.
                if (
                    currentOrder != null &&
                    currentLifecycle !in setOf(
                        OrderLifecycleStatus.SETTLE,
                        OrderLifecycleStatus.CANCEL,
                        OrderLifecycleStatus.RETURN,
                        OrderLifecycleStatus.VOID,
                    )
                ) {
                    val deskRecordId = currentOrder.deskRecordId
                    // The remaining order is taken from the other orders on the same desk record
                    // that still occupy the desk, in SplitOrderSequenceResolver order, preferring
                    // the first one not settled. For the chain [original, B settled, C open], C is
                    // chosen; for [original, B settled], B is chosen.
                    val remainingOrder = if (deskRecordId != null) {
                        val orderChain = orderInfoDao.getByDeskRecordId(deskRecordId, expectedShopToken.shopId)
                        SplitOrderSequenceResolver.resolve(orderChain)
                            .filter { item ->
                                item.id != originalOrderId
                                        && keepsDeskOccupiedAfterRejection(item.orderStatus)
                            }
                            .let { remainingOrders ->
                                remainingOrders.firstOrNull {
                                    it.orderStatus != OrderLifecycleStatus.SETTLE.storageValue
                                } ?: remainingOrders.firstOrNull()
                            }
                    } else {
                        null
                    }
                    // The order moves to REFUSE with its revision bumped. updateBy changes only
                    // when this operation made the decision.
                    orderInfoDao.update(
                        currentOrder.copy(
                            orderStatus = OrderLifecycleStatus.REFUSE.storageValue,
                            // 优先保存本次拒绝原因；未填写时仅在订单已是拒绝状态时保留原原因。
                            reason = reason?.trim()?.takeIf { it.isNotBlank() }
                                ?: if (currentLifecycle == OrderLifecycleStatus.REFUSE) currentOrder.reason else null,
                            revision = nextOrderRevision(currentOrder.revision),
                            updateBy = if (resolvedByCurrentOperation) auditorName else currentOrder.updateBy,
                            updateTime = occurredAt,
                        ),
                    )
                    deskRecordId?.let { recordId ->
                        val deskRecordDao = database.deskRecordDao()
                        val record = deskRecordDao.getById(recordId, expectedShopToken.shopId)
                        // The desk record and desk are touched only when the occupancy policy
                        // allows an update to this record.
                        if (record != null && DeskOrderOccupancyPolicy.canUpdateRecord(database, record, expectedShopToken.shopId)) {
                            // No remaining order gives EMPTY. A settled remaining order gives
                            // TO_BE_CLEANED on a real desk and EMPTY on a record without a desk.
                            // Any other remaining order keeps the desk DINING.
                            val deskStatus = when {
                                remainingOrder == null -> DeskLifecycleStatus.EMPTY
                                remainingOrder.orderStatus == OrderLifecycleStatus.SETTLE.storageValue -> if (record.deskId == null) DeskLifecycleStatus.EMPTY else DeskLifecycleStatus.TO_BE_CLEANED
                                else -> DeskLifecycleStatus.DINING
                            }
                            // A desk row is rewritten only when the record names a desk and that
                            // desk is found in the current shop.
                            val updatedDesk = record.deskId
                                ?.let { database.deskInfoDao().getById(it, expectedShopToken.shopId) }
                                ?.let { desk ->
                                    desk.copy(
                                        useStatus = DeskStatusEnum
                                            .fromLifecycleStatus(deskStatus)
                                            .remoteValue,
                                    )
                                }
                            updatedDesk?.let(database.deskInfoDao()::update)
                            // The record stays active for any state other than EMPTY. With no
                            // remaining order, its flow status falls back to REFUSE.
                            val nextRecord = record.copy(
                                status = deskStatus != DeskLifecycleStatus.EMPTY,
                                // 桌台记录指向其它订单时保持不变，否则改指向剩余订单。
                                orderId = if (record.orderId != originalOrderId) record.orderId else remainingOrder?.id,
                                orderFlowStatus = remainingOrder?.orderStatus
                                    ?: OrderLifecycleStatus.REFUSE.storageValue,
                                deskFlowStatus = deskStatus.storageValue,
                                closeTime = if (
                                    deskStatus == DeskLifecycleStatus.EMPTY ||
                                    deskStatus == DeskLifecycleStatus.TO_BE_CLEANED
                                ) {
                                    // An existing non-blank close time is kept; otherwise the time
                                    // of this operation is written.
                                    record.closeTime?.takeIf(String::isNotBlank) ?: occurredAt
                                } else {
                                    record.closeTime
                                },
                                updateBy = if (resolvedByCurrentOperation) auditorName else record.updateBy,
                                updateTime = occurredAt,
                            )
                            deskRecordDao.update(nextRecord)
                            // The id is kept so that the table-clearing policy can run after the
                            // transaction.
                            if (deskStatus == DeskLifecycleStatus.TO_BE_CLEANED) {
                                cleanupRecordId = recordId
                            }
                            // A publication is stored in the same transaction only when a desk row
                            // was updated. The flag makes the method ask for it to be sent after
                            // commit.
                            updatedDesk?.also { desk ->
                                DeskMutationPublicationStore.recordInTransaction(
                                    database,
                                    expectedShopToken,
                                    JSONArray().apply {
                                        add(
                                            PreparedDeskWritePlanner.request(
                                                desk,
                                                nextRecord,
                                                expectedShopToken,
                                            ),
                                        )
                                    },
                                )
                                deskPublicationRecorded = true
                            }
                            CoreLogger.i(
                                TAG,
                                "首批拒绝桌台收敛 orderId=$originalOrderId recordId=$recordId deskId=${record.deskId} remainingOrderId=${remainingOrder?.id} deskStatus=$deskStatus",
                            )
                        }
                    }
                }
            }
            // Once the batch is resolved, its request snapshot is marked deleted and not removed.
            // submitH5Approval later reads this mark to avoid sending the request again.
            database.orderAuditRequestSnapshotDao()
                .retainDeletion(
                    detailId = detailId,
                    shopId = expectedShopToken.shopId,
                    orderId = originalOrderId,
                    deletedAt = System.currentTimeMillis(),
                )
            // Continuations for the batch are dropped only for a result that is not approved.
            if (!terminalStatus.approved) {
                database.orderApprovalContinuationDao()
                    .markDeletedByDetailIds(
                        detailIds = listOf(detailId),
                        shopId = expectedShopToken.shopId,
                    )
            }
            resolvedOrderId = detail.orderId
            // Rechecking the authority and the execution here means that losing either one throws
            // inside the transaction body instead of marking the work resolved.
            GoodsInventoryWriteAuthorityRegistry.requireCurrent(inventoryWriteAuthority)
            validateExecution()
            resolved = true
        }
        // This covers a missing batch, a batch no longer INIT, and an update that did not change
        // exactly one row.
        if (!resolved) {
            CoreLogger.w(TAG, "批次不存在或已被其它终端处理 detailId=$detailId")
            return null
        }
        // Everything below runs after the transaction. A failure is logged and not rethrown,
        // because the stored publication or the cleaning state is already saved; cancellation
        // still propagates.
        if (deskPublicationRecorded) {
            try {
                DeskMutationPublicationStore.request(database, expectedShopToken)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                logSyncFailure(
                    tag = TAG,
                    context = "拒单桌态发布未唤醒，保留原责任",
                    raw = "detailId=$detailId orderId=$resolvedOrderId token=$expectedShopToken",
                    failure = exception,
                )
            }
        }
        cleanupRecordId?.let { recordId ->
            try {
                // This runs only when the desk was moved to TO_BE_CLEANED inside the transaction.
                AutoTableClearCoordinator.applyDeskRecordPolicyAsync(
                    context = CoreDatabaseManager.applicationContext,
                    database = database,
                    recordId = recordId,
                    token = expectedShopToken,
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                logSyncFailure(
                    tag = TAG,
                    context = "拒单后清台未唤醒，保留正式待清台事实",
                    raw = "recordId=$recordId orderId=$resolvedOrderId token=$expectedShopToken",
                    failure = exception,
                )
            }
        }
        CoreLogger.i(TAG, "本地审核完成 detailId=$detailId status=$terminalStatus orderId=$resolvedOrderId")
        return resolvedOrderId
    }

    /**
     * Returns true only for a REFUSE result on a backend H5 source with lot number 1. An empty
     * sibling list also counts as true.
     */
    fun shouldMarkFirstH5OrderRejected(
        sourceValue: String?,
        sourceSn: String?,
        lotNumber: Int?,
        terminalStatus: OrderApprovalStatus,
        siblingApprovalStatuses: Collection<String?>,
    ): Boolean {
        if (
            terminalStatus != OrderApprovalStatus.REFUSE ||
            !OrderApprovalTimePolicy.isBackendH5(sourceValue, sourceSn) ||
            lotNumber != 1
        ) {
            return false
        }
        // 同一订单的批次中任一已通过时，不再把整单标记为拒绝。
        val siblingDecisionsUnavailable = siblingApprovalStatuses.isEmpty()
        // For example, siblings [INIT, REFUSE] give true, and [PASS, INIT] give false.
        return siblingDecisionsUnavailable
            || siblingApprovalStatuses.none { OrderApprovalStatus.fromValue(it) == OrderApprovalStatus.PASS }
    }

    /**
     * 判断订单在首批拒绝后是否仍占用桌台：已拒绝、取消、退单或作废的订单不再占用。
     */
    internal fun keepsDeskOccupiedAfterRejection(orderStatus: String?): Boolean =
        OrderLifecycleStatus.fromStorageValue(orderStatus) !in
            setOf(
                OrderLifecycleStatus.REFUSE,
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.RETURN,
                OrderLifecycleStatus.VOID,
            )

    /**
     * 校验批次属于当前店铺后提交 H5 审核结果；
     * 若服务端返回“已审核”，自动跟随该终态。
     */
    suspend fun resolveH5Approval(
        database: CoreRoomDatabase,
        detailId: Long,
        pass: Boolean,
        reason: String? = null,
        expectedShopToken: ShopDataScopeToken,
        validateExecution: () -> Unit = {},
    ): OrderDetailAuditOutcome {
        // Validation and the shop token check run both before and after the database read, so a
        // change during the read makes this call fail.
        validateExecution()
        val shopId = ShopDataScope.requireUnchanged(expectedShopToken)
        // 仅接受属于当前店铺的批次。
        val detail = database.orderInfoDetailDao().getById(detailId, shopId)
            .also { validateExecution() }
            .also { ShopDataScope.requireUnchanged(expectedShopToken) }
            ?: throw IllegalArgumentException("审核批次不存在或不属于当前店铺")
        // The shop-scoped read should already ensure this. The explicit check also rejects a batch
        // whose deptId is null.
        require(detail.deptId == shopId) { "审核批次不存在或不属于当前店铺" }
        return submitH5Approval(
            database = database,
            detailId = detailId,
            detailDeptId = detail.deptId,
            pass = pass,
            reason = reason,
            expectedShopToken = expectedShopToken,
            validateExecution = validateExecution,
        )
    }

    /**
     * 向服务端提交 H5 审核结果；批次必须属于当前店铺。
     */
    internal suspend fun submitH5Approval(
        database: CoreRoomDatabase,
        detailId: Long,
        detailDeptId: Long?,
        pass: Boolean,
        reason: String? = null,
        expectedShopToken: ShopDataScopeToken,
        validateExecution: () -> Unit = {},
    ): OrderDetailAuditOutcome {
        validateExecution()
        val shopId = ShopDataScope.requireUnchanged(expectedShopToken)
        // The body is built before switching to IO. A rejection without a usable reason therefore
        // throws on the caller's dispatcher, before any network call.
        require(detailDeptId == shopId) { "审核批次不属于当前店铺" }
        val body = buildH5ApprovalRequestBody(detailId, pass, reason)
        return withContext(Dispatchers.IO) {
            validateExecution()
            // 审核请求快照已删除时不再重发请求，只返回本地已有的终态。
            if (
                database.orderAuditRequestSnapshotDao()
                    .getIncludingDeleted(detailId, shopId)
                    ?.isDeleted == true
            ) {
                // With a deleted snapshot, the local final status is returned with alreadyFinal
                // set. A local status that is not final throws IllegalStateException.
                val terminalStatus = OrderApprovalStatus.fromValue(
                    database.orderInfoDetailDao().getById(detailId, shopId)?.approveStatus,
                )?.takeIf { it.isTerminal }
                check(terminalStatus != null) {
                    "审核已删除，不能再次提交 detailId=$detailId shopId=$shopId"
                }
                return@withContext OrderDetailAuditOutcome(
                    status = terminalStatus,
                    alreadyFinal = true,
                )
            }
            // The call blocks on the IO dispatcher. A failure other than cancellation is logged
            // and then rethrown unchanged by getOrThrow.
            runCatching {
                validateExecution()
                val rawBody = apiService.auditDetail(body).blockingGet().string()
                validateExecution()
                // The shop is checked again after the network round trip, so a shop change in the
                // meantime throws before the reply is used.
                ShopDataScope.requireUnchanged(expectedShopToken)
                val outcome = parseH5ApprovalResponse(rawBody, pass)
                CoreLogger.i(
                    TAG,
                    "H5审核接口完成 detailId=$detailId requestedPass=$pass status=${outcome.status} alreadyFinal=${outcome.alreadyFinal}",
                )
                outcome
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                CoreLogger.e(TAG, "H5审核接口失败 detailId=$detailId", throwable)
            }.getOrThrow()
        }
    }

    /**
     * When data is false, a msg that fromValue maps to a final status means another party already
     * decided, and that status is returned as final. Any other reply must pass requireSuccess and
     * carry data true; a missing data field fails the check.
     */
    internal fun parseH5ApprovalResponse(
        rawBody: String,
        requestedPass: Boolean,
    ): OrderDetailAuditOutcome {
        val parsedBody = CoreResponseBodyParser.parse(rawBody)
        val payload = parsedBody.body
        val data = payload.getBoolean("data")
        if (data == false) {
            val terminalStatus = OrderApprovalStatus.fromValue(parsedBody.msg)
            if (terminalStatus?.isTerminal == true) {
                return OrderDetailAuditOutcome(
                    status = terminalStatus,
                    alreadyFinal = true,
                )
            }
        }
        CoreResponseBodyParser.requireSuccess(rawBody)
        check(data == true) { "H5审核接口未返回成功结果" }
        // A plain success takes the requested decision as the result, with alreadyFinal false.
        return OrderDetailAuditOutcome(
            status = OrderApprovalStatus.fromRequestedPass(requestedPass),
            alreadyFinal = false,
        )
    }

    /**
     * The linked map keeps the key order id, pass, then reason.
     */
    internal fun buildH5ApprovalRequestBody(
        detailId: Long,
        pass: Boolean,
        reason: String?,
    ): RequestBody = CoreRequestBodyFactory.json(
        linkedMapOf<String, Any>("id" to detailId, "pass" to pass).apply {
            // Only a rejection carries a reason. A reason that normalizes to null throws
            // IllegalArgumentException before any request is made.
            if (!pass) {
                put(
                    "reason",
                    OrderProcessDescriptionPolicy.normalizeReason(reason)
                        ?: throw IllegalArgumentException("拒单理由不能为空"),
                )
            }
        },
    )

    /**
     * 将 [OrderInfoDetailEntity] 编码为 JSON 字符串。
     */
    fun encodeDetailToJson(
        detail: OrderInfoDetailEntity,
        goodsItemsJson: String?,
        packageItemsJson: String?,
        originalCreateTime: String? = detail.createTime,
        approvalCreatedAtMillis: Long? = OrderApprovalTimePolicy.parseCreatedAtMillis(detail.createTime),
        presentationSnapshot: OrderAuditPresentationSnapshot? = null,
    ): String {
        // A zero or negative time counts as missing. A valid time is required unless the batch
        // comes from a backend H5 source.
        val safeCreatedAtMillis = approvalCreatedAtMillis?.takeIf { it > 0L }
        require(
            OrderApprovalTimePolicy.isBackendH5(detail.source, detail.sourceSn) ||
                safeCreatedAtMillis != null,
        ) { "审核请求缺少有效原始创建时刻 detailId=${detail.id}" }
        return JSONObject().apply {
            put("id", detail.id)
            put("orderId", detail.orderId)
            put("source", detail.source)
            put("sourceSn", detail.sourceSn)
            put("lotNum", detail.lotNum)
            put("lotTime", detail.lotTime)
            put("action", detail.action)
            put("remark", detail.remark)
            put("approveStatus", detail.approveStatus)
            put("auditName", detail.auditName)
            put("auditTime", detail.auditTime)
            put("deptId", detail.deptId)
            put("createBy", detail.createBy)
            put("createTime", detail.createTime)
            put("originalCreateTime", originalCreateTime)
            put("approvalCreatedAtMillis", safeCreatedAtMillis)
            put("displayOrderType", presentationSnapshot?.orderType)
            put("displayTableName", presentationSnapshot?.tableName)
            put("displayTakeNo", presentationSnapshot?.takeNo)
            // This is true only for a SCAN source with a blank sourceSn.
            put(
                "backendApproval",
                ShopScanConfigSource.fromValue(detail.source) == ShopScanConfigSource.SCAN &&
                    detail.sourceSn.isNullOrBlank(),
            )
            // Item JSON that fails to parse is written as an empty array, so a bad item list does
            // not block encoding; cancellation still propagates.
            put(
                "orderGoodsItems",
                runCatching { JSON.parseArray(goodsItemsJson) }.getOrElse { throwable ->
                    if (throwable is CancellationException) throw throwable
                    JSONArray()
                },
            )
            put(
                "orderPackageItems",
                runCatching { JSON.parseArray(packageItemsJson) }.getOrElse { throwable ->
                    if (throwable is CancellationException) throw throwable
                    JSONArray()
                },
            )
        }.toJSONString()
    }
}
