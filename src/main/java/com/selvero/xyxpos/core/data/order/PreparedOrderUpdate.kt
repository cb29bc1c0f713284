/*
 * Turns edits of one or more orders into prepared row writes and a list of backend requests.
 * `load` reads an order and every row tied to it into an `OrderSyncBundle` called `before`, and
 * first checks that the caller's copy of the order still matches the database. Callers then change
 * `next`, either by assigning it or through the fee, approval and meal helpers. `prepare` compares
 * `before` with `next` for each update and puts the differences into one shared
 * `PreparedMutationRows`. It also covers desk, process, inventory and close writes, and builds the
 * JSON requests for the backend. `commitIdentity` chains `load`, `prepare` and `prepareReceipt`
 * inside `ConfirmedLocalMutation.runPrepared`, so the receipt, publication and inbox rows land in
 * the same row set as the order changes.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskOrderOccupancyPolicy
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.goods.PreparedGoodsInventoryDelta
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierStore
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBlockedException
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Only `load` can build an instance, so `before` is always a bundle whose order matched the stored
 * row at load time; `database` is kept so `prepare` can reject updates loaded from another
 * database instance.
 */
class PreparedOrderUpdate private constructor(
    private val database: CoreRoomDatabase,
    val before: OrderSyncBundle,
) {
    /**
     * Starts equal to `before`; every helper replaces it with a copy, and `prepare` writes exactly
     * the rows whose values differ between the two bundles.
     */
    var next: OrderSyncBundle = before

    /**
     * Replaces both lists whole, so a tax or additional record missing from `fees` will be deleted
     * by `prepare` rather than kept.
     */
    fun fees(fees: OrderPreparedFeeRecords) {
        next = next.copy(
            taxRecords = fees.taxes,
            additionalRecords = fees.additional,
        )
    }

    fun closePendingApprovals(
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        closedAt: String,
    ) {
        ShopDataScope.requireUnchanged(token)
        // Each audit request snapshot of this order in the token's shop supplies one detail id;
        // those details are handed to `prepareClosedApprovalDetails`, which can also add rows to
        // `rows` directly.
        val closingRequestIds = database.orderAuditRequestSnapshotDao()
            .getByOrderId(requireNotNull(next.order.id), token.shopId)
            .map { it.detailId }
        next = next.copy(
            details = prepareClosedApprovalDetails(
                rows,
                token.shopId,
                next.details,
                closingRequestIds,
                closedAt,
            ),
        )
    }

    /**
     * With no goods and no package items the order is left untouched, including `updateTime`.
     */
    fun refreshMealStatus(now: String) {
        if (next.items.isEmpty() && next.packageItems.isEmpty()) return
        // Goods lines pass `operationCount` as their quantity, while package lines pass
        // `quantity`; both feed one combined list to the completion policy.
        val mealEndTime = OrderMealCompletionPolicy.resolveMealEndTime(
            items = next.items.map {
                OrderMealCompletionPolicy.ItemSnapshot(
                    quantity = it.operationCount,
                    kdsProcess = it.kdsProcess,
                    mealEndTime = it.mealEndTime,
                )
            } + next.packageItems.map {
                OrderMealCompletionPolicy.ItemSnapshot(
                    quantity = it.quantity,
                    kdsProcess = it.kdsProcess,
                    mealEndTime = it.mealEndTime,
                )
            },
            now = now,
        )
        // `updateTime` is set to `now` even when the meal end time comes out unchanged, so the
        // order row still differs from `before` and will be written.
        next = next.copy(order = next.order.copy(mealEndTime = mealEndTime, updateTime = now))
    }

    companion object {
        /**
         * Adds the command's receipt row, an optional publication row and the inbox transition to
         * `rows`, in that order. The inbox row must exist for the shop and must still show the
         * lease this command holds. If `state` is no longer `RECEIVED`, or `receivedAt` differs
         * from `inboxLeaseReceivedAtMillis`, the lease was lost and the method fails without
         * adding the inbox row.
         */
        fun prepareReceipt(
            database: CoreRoomDatabase,
            rows: PreparedMutationRows,
            token: ShopDataScopeToken,
            context: OrderMutationCommitContext,
            result: OrderMutationCommitResult,
        ) {
            ShopDataScope.requireUnchanged(token)
            // Ties the write authority to the token's shop and the result to the same order as the
            // command, so a receipt cannot be recorded for a different order.
            require(context.writeAuthority.shopId == token.shopId &&
                context.orderId == result.orderId)
            PreparedOrderRows.put(rows, OrderMutationReceiptStore.prepareCommitted(context, result, token.shopId))
            OrderMutationPublicationStore.prepare(context, token.shopId)?.let { PreparedOrderRows.put(rows, it) }
            val inbox = requireNotNull(
                database.syncLedgerDao().getInbox(
                    context.inboxEventId,
                    token.shopId,
                ),
            )
            if (inbox.state != "RECEIVED" ||
                inbox.receivedAt != context.inboxLeaseReceivedAtMillis
            ) {
                error("订单命令 Inbox 租约已经失效")
            }
            // The unchanged inbox row goes in as the expected old value, and `lastError` is
            // cleared on the processed copy.
            PreparedOrderRows.put(
                rows,
                inbox.copy(
                    state = "PROCESSED",
                    processedAt = System.currentTimeMillis(),
                    lastError = null,
                ),
                inbox,
            )
            // Repeats the scope check after the ledger read, so a shop scope change that happens
            // during the preparation also fails here.
            ShopDataScope.requireUnchanged(token)
        }

        /**
         * Replaces an order and its desk record in one confirmed local mutation, and is only
         * allowed when the order mutation authority for the token is `LOCAL_AUTHORITY`. Inside
         * `runPrepared`, which here is told to confirm the backend before it commits, the baseline
         * is loaded again, then diffed by `prepare`, then given a receipt, then wrapped in a
         * `PreparedLocalMutation`.
         */
        fun commitIdentity(
            database: CoreRoomDatabase,
            beforeOrder: OrderInfoEntity,
            nextOrder: OrderInfoEntity,
            beforeRecord: DeskRecordEntity?,
            nextRecord: DeskRecordEntity?,
            expectedToken: ShopDataScopeToken,
            command: OrderMutationCommitContext,
        ) {
            check(
                OrderSyncBridge.resolveOrderMutationAuthority(expectedToken) ==
                    OrderMutationAuthorityMode.LOCAL_AUTHORITY
            )
            ConfirmedLocalMutation.runPrepared(
                database = database,
                token = expectedToken,
                confirmBackendBeforeCommit = true,
            ) { token, rows ->
                require(token == expectedToken)
                val update = load(database, beforeOrder, token)
                // The stored desk record must still equal the caller's `beforeRecord`; otherwise
                // the replacement would be based on a stale record.
                check(update.before.deskRecord == beforeRecord)
                update.next = update.next.copy(order = nextOrder, deskRecord = nextRecord)
                // `UPDATE_SERVICE_STAFF` is the only command type treated as not touching payment
                // basis; for it, `prepare` skips the payment barrier check and the flag is passed
                // on to `PreparedLocalMutation`.
                val affectsPaymentBasis = command.type != OrderMutationType.UPDATE_SERVICE_STAFF
                val backendRequests = prepare(
                    db = database,
                    rows = rows,
                    token = token,
                    changes = listOf(update),
                    affectsPaymentBasis = affectsPaymentBasis,
                )
                // The receipt's revision is taken from `nextOrder`, so `nextOrder` must already
                // carry both an id and a revision.
                prepareReceipt(
                    database = database,
                    rows = rows,
                    token = token,
                    context = command,
                    result = OrderMutationCommitResult(
                        commandId = command.commandId,
                        orderId = requireNotNull(nextOrder.id),
                        orderRevision = requireNotNull(nextOrder.revision),
                    ),
                )
                // The inventory write authority is checked after all rows are prepared, so an
                // authority change during preparation stops the commit.
                GoodsInventoryWriteAuthorityRegistry.requireCurrent(command.writeAuthority)
                PreparedLocalMutation(rows.build(), backendRequests, Unit, affectsPaymentBasis)
            }
        }

        /**
         * `reported` is copied from the caller's order onto the stored row before the comparison,
         * so a difference only in that flag is allowed; any other difference fails with
         * `PREPARED_ORDER_BASELINE_CHANGED`.
         */
        fun load(
            db: CoreRoomDatabase,
            order: OrderInfoEntity,
            token: ShopDataScopeToken,
        ): PreparedOrderUpdate {
            ShopDataScope.requireUnchanged(token)
            val orderId = requireNotNull(order.id)
            require(order.deptId != null && order.deptId == token.shopId)
            val current = db.orderInfoDao().getByIdForShop(orderId, token.shopId)
                ?.copy(reported = order.reported)
            check(current == order) { "PREPARED_ORDER_BASELINE_CHANGED" }
            // The desk record is looked up by `deskRecordId` first; when that id is null or finds
            // no row, the lookup falls back to the record linked to the order id.
            val bundle = OrderSyncBundle(
                order = order,
                deskRecord = order.deskRecordId
                    ?.let { db.deskRecordDao().getById(it, token.shopId) }
                    ?: db.deskRecordDao().getByOrderId(orderId, token.shopId),
                details = db.orderInfoDetailDao().getByOrderId(orderId, token.shopId),
                items = db.orderGoodsItemDao().getByOrderId(orderId, token.shopId),
                packageItems = db.orderPackageItemDao().getByOrderId(orderId, token.shopId),
                payments = db.orderPaymentDao().getByOrderId(orderId, token.shopId),
                taxRecords = db.orderTaxRecordDao().getByOrderId(orderId, token.shopId),
                additionalRecords = db.orderAdditionalRecordDao().getByOrderId(orderId, token.shopId),
                processes = db.orderProcessDao().getByOrderIds(listOf(orderId), token.shopId),
                orderFlowConfig = db.orderFlowConfigDao().getById(orderId, token.shopId),
            )
            val loaded = PreparedOrderUpdate(db, bundle)
            ShopDataScope.requireUnchanged(token)
            return loaded
        }

        /**
         * Works in stages: it gathers desk record writes, then for each update writes the order,
         * its inventory consumption, its child rows and new processes. After that it writes desks,
         * processes and the boundary. It then either stops locally, returns patch requests, or
         * builds order, close, desk and inventory requests. Every row goes into `rows`; the
         * returned array holds only backend requests.
         */
        fun prepare(
            db: CoreRoomDatabase,
            rows: PreparedMutationRows,
            token: ShopDataScopeToken,
            changes: List<PreparedOrderUpdate>,
            desks: List<Pair<DeskInfoEntity, DeskInfoEntity>> = emptyList(),
            manualAdditionalFeeIds: Set<Long> = emptySet(),
            ownerSn: String = "",
            boundary: PreparedProcessBoundary? = null,
            inventory: List<PreparedGoodsInventoryDelta> = emptyList(),
            close: OrderCloseRequest? = null,
            additionalDeskRecords: List<Pair<DeskRecordEntity?, DeskRecordEntity>> = emptyList(),
            affectsPaymentBasis: Boolean = true,
            reportToBackend: Boolean = true,
        ): JSONArray {
            ShopDataScope.requireUnchanged(token)
            // Keyed by desk record id in insertion order, so additional records come first; a
            // repeated id among `additionalDeskRecords` replaces the earlier pair.
            val desksById = linkedMapOf<Long, Pair<DeskRecordEntity?, DeskRecordEntity>>()
            additionalDeskRecords.forEach { write ->
                val (before, after) = write
                require(
                    after.deptId != null && after.deptId == token.shopId &&
                        (before == null || (before.deptId != null && before.deptId == token.shopId))
                )
                desksById[requireNotNull(after.id)] = write
            }
            val processes = linkedMapOf<Long, OrderProcessEntity>()
            changes.forEach { update ->
                check(update.database === db) { "PREPARED_ORDER_SOURCE_CHANGED" }
                val before = update.before
                val after = update.next
                require(after.order.id == before.order.id)
                require(after.order.deptId != null && after.order.deptId == token.shopId)
                // The payment barrier is loaded per order and checked against the current time; a
                // blocking barrier throws `OrderPaymentMutationBlockedException` before any of
                // that order's rows are added.
                if (affectsPaymentBasis) {
                    val orderId = requireNotNull(after.order.id)
                    val barrier = OrderPaymentMutationBarrierStore.load(db, token, orderId)
                    if (barrier?.blocksMutationAt(System.currentTimeMillis()) == true) {
                        throw OrderPaymentMutationBlockedException(orderId)
                    }
                }
                PreparedOrderRows.put(rows, after.order, before.order)
                // A null `isHostProvider` counts as not being the host, so consumption is then
                // never recalculated here.
                val authoritativeBackend = OrderSyncBridge.isHostProvider?.invoke() == true
                // On the host, recompute inventory consumption only when goods, status or approvals changed.
                if (authoritativeBackend &&
                    (after.items != before.items ||
                        after.packageItems != before.packageItems ||
                        after.order.orderStatus != before.order.orderStatus ||
                        (after.details.map { it.id to it.approveStatus } !=
                            before.details.map { it.id to it.approveStatus }))
                ) {
                    // The consumption row is put with the currently stored key-value row as its
                    // expected value.
                    OrderInventoryConsumptionStore.row(
                        shopId = token.shopId,
                        orderId = requireNotNull(after.order.id),
                        consumption = BackendOrderInventoryConsumption.calculate(
                            database = db,
                            order = after.order,
                            details = after.details.associate { requireNotNull(it.id) to it.approveStatus },
                            goods = after.items,
                            packages = after.packageItems,
                            token = token,
                        ),
                    ).let { PreparedOrderRows.put(rows, it, db.coreKeyValueDao().getByKey(it.key)) }
                }
                after.deskRecord?.let { record ->
                    require(record.deptId != null && record.deptId == token.shopId)
                    val recordId = requireNotNull(record.id)
                    // The old record is used as the expected value only when it has the same id; a
                    // record with a new id is written with no expected row.
                    val previous = before.deskRecord?.takeIf { it.id == recordId }
                    val write = previous to record
                    // Two updates that share a desk record must produce the identical before/after
                    // pair. For example, two orders on one record that each set a different status
                    // fail with `PREPARED_SHARED_RECORD_CONFLICT`.
                    check(desksById[recordId] == null || desksById[recordId] == write) {
                        "PREPARED_SHARED_RECORD_CONFLICT"
                    }
                    desksById[recordId] = write
                }
                // Each child table is diffed by row id: missing ids are deleted, and changed or
                // new rows are put with their old value as expected.
                rows.replaceRows("order_info_detail", before.details, after.details, { it.id }) { value, old ->
                    PreparedOrderRows.put(rows, value, old)
                }
                rows.replaceRows("order_goods_item", before.items, after.items, { it.id }) { value, old ->
                    PreparedOrderRows.put(rows, value, old)
                }
                rows.replaceRows("order_package_item", before.packageItems, after.packageItems, { it.id }) { value, old ->
                    PreparedOrderRows.put(rows, value, old)
                }
                rows.replaceRows("order_tax_record", before.taxRecords, after.taxRecords, { it.id }) { value, old ->
                    PreparedOrderRows.put(rows, value, old)
                }
                rows.replaceRows(
                    "order_additional_record",
                    before.additionalRecords,
                    after.additionalRecords,
                    { it.id },
                ) { value, old ->
                    PreparedOrderRows.put(rows, value, old)
                }
                rows.replaceRows("order_payment", before.payments, after.payments, { it.id }) { value, old ->
                    PreparedOrderRows.put(rows, value, old)
                }
                // Process history is append-only: every earlier process must still be present, and
                // only the added ones are collected, merged across updates by id.
                require(after.processes.containsAll(before.processes)) { "流程历史不能随订单更新被重写或删除" }
                after.processes.filterNot(before.processes::contains).forEach { process ->
                    require(process.deptId != null && process.deptId == token.shopId)
                    check(processes[process.id] == null || processes[process.id] == process)
                    processes[process.id] = process
                }
            }
            // Desk records are written once each, after all updates, so a record shared by several
            // orders is not written twice.
            desksById.values.forEach { write -> PreparedOrderRows.put(rows, write.second, write.first) }
            // Each explicit desk pair must keep its id and belong to the token's shop; `expected`
            // is the value the stored desk must still have.
            desks.forEach { (expected, next) ->
                require(expected.id == next.id && next.deptId != null && next.deptId == token.shopId)
                PreparedOrderRows.put(rows, next, expected)
            }
            // `ownerSn` is only required when at least one new process exists, so the empty
            // default fails then. Each process adds its row, its links and a task; the tasks are
            // collected for the boundary.
            val processWrites = processes.values.map { process ->
                require(ownerSn.isNotBlank()) { "新增流程必须保留真实发送责任设备" }
                PreparedOrderRows.put(rows, process)
                val persistence = OrderProcessStore.prepareLocal(process, ownerSn)
                persistence.links.forEach { link -> PreparedOrderRows.put(rows, link) }
                PreparedOrderRows.put(rows, persistence.task)
                persistence.task
            }
            boundary?.let {
                OrderProcessStore.prepareBoundary(
                    database = db,
                    rows = rows,
                    input = it,
                    shopId = token.shopId,
                    nextOrders = changes.map { update -> update.next.order },
                    newTasks = processWrites,
                )
            }
            // The local-only path is allowed only when nothing besides order and child rows
            // changed and payment basis is untouched; the rows are already prepared, and no
            // request is returned.
            if (!reportToBackend) {
                require(!affectsPaymentBasis && desks.isEmpty() && inventory.isEmpty() &&
                    close == null && boundary == null && processWrites.isEmpty() &&
                    additionalDeskRecords.isEmpty() && manualAdditionalFeeIds.isEmpty())
                return JSONArray()
            }
            // Inventory is planned before the patch decision, so its rows are added to `rows` on
            // every reporting path.
            val inventoryRequests = PreparedInventoryWritePlanner.prepare(
                database = db,
                rows = rows,
                token = token,
                changes = inventory.map { write -> write.before to write.after },
            )
            val orderIds = changes.map { requireNotNull(it.next.order.id) }
            // `preparePatches` sees the rows built so far, because every earlier write has already
            // been added.
            val patchRequests = if (close == null) {
                ConfirmedLocalMutation.preparePatches(
                    database = db,
                    rows = rows.build(),
                    token = token,
                    orderIds = orderIds,
                    manualAdditionalFeeIds = manualAdditionalFeeIds,
                )
            } else {
                null
            }
            // When patches come back, their contents are returned as they are, and the order, desk
            // and inventory requests below are not built.
            if (patchRequests != null) return JSONArray().apply { addAll(patchRequests) }

            val requests = JSONArray()
            // The closed order must appear exactly once in `changes` and must already carry the
            // requested status. If its baseline was never reported, an ORDER request built from
            // `before` goes ahead of the close request, so the close follows an existing report.
            if (close != null) {
                require(close.shopId == token.shopId && orderIds.contains(close.orderId))
                val changed = changes.single { it.next.order.id == close.orderId }
                require(changed.next.order.orderStatus == close.orderStatus)
                if (!changed.before.order.reported) {
                    val orderReport = OrderReportRemoteRepository.prepareSubmission(
                        database = db,
                        snapshot = changed.before,
                        token = token,
                    )
                    requests.add(
                        JSONObject().apply {
                            put("kind", "ORDER")
                            put("orderId", close.orderId)
                            put("body", orderReport.body)
                        },
                    )
                }
                requests.add(close.freeze())
            }
            // Every order is then submitted from its `next` snapshot. A flow config returned by
            // the report is put with the stored config as its expected value.
            changes.forEach { update ->
                val orderId = requireNotNull(update.next.order.id)
                val flowConfig = db.orderFlowConfigDao().getById(orderId)
                val finalReport = OrderReportRemoteRepository.prepareSubmission(
                    database = db,
                    snapshot = update.next,
                    token = token,
                )
                finalReport.flowConfig?.let { PreparedOrderRows.put(rows, it, flowConfig) }
                requests.add(
                    JSONObject().apply {
                        put("kind", "ORDER")
                        put("orderId", orderId)
                        put("body", finalReport.body)
                    },
                )
            }
            // Settled orders are taken from the requests built so far; desk requests that only
            // follow from those settlements are skipped below.
            val settledOrders = OrderSettlementDeskPolicy.settledOrders(
                requests.filterIsInstance<JSONObject>(),
                token.shopId,
            )
            // A desk is included when one of its records changed in this mutation and the policy
            // still finds a current desk for the new record.
            val derivedDeskIds = desksById.values
                .filter { (before, after) ->
                    before != after &&
                        DeskOrderOccupancyPolicy.currentDesk(db, after, token.shopId) != null
                }
                .mapNotNull { (_, entity) -> entity.deskId }
            // Derived and explicit ids are merged, made unique and sorted, so the order is always
            // the same; derived [7, 3] with explicit [3, 5] gives 3, 5, 7.
            val explicitDeskIds = desks.map { (_, next) -> next.id }
            (derivedDeskIds + explicitDeskIds).distinct().sorted().forEach { deskId ->
                val after = desks.firstOrNull { (_, next) -> next.id == deskId }?.second
                    ?: requireNotNull(db.deskInfoDao().getById(deskId, token.shopId))
                // Record that left this desk in the current mutation, if any.
                val movedAway = desksById.values
                    .firstOrNull { (before, after) ->
                        before != null && before.deskId == deskId && after.deskId != deskId
                    }
                    ?.second
                // Takes the record with the highest id written for this desk in this mutation,
                // treating a null id as 0. Without one, it falls back to the stored latest record
                // for the desk, leaving out any record that just moved to another desk so the desk
                // is not shown as still holding it.
                val previous = desksById.values
                    .map { (_, record) -> record }
                    .filter { it.deskId == deskId }
                    .maxByOrNull { it.id ?: 0L }
                    ?: if (movedAway == null) {
                        db.deskRecordDao().getLatestPerDesk(token.shopId)
                            .firstOrNull { it.deskId == deskId }
                    } else {
                        db.deskRecordDao().getLatestByDeskExcluding(
                            deskId,
                            requireNotNull(movedAway.id),
                            token.shopId,
                        )
                    }
                // The desk state comes from an explicit pair when one exists, otherwise from the
                // stored desk, which must exist in the token's shop.
                val deskRequest = PreparedDeskWritePlanner.request(
                    desk = after,
                    record = previous,
                    token = token,
                )
                // A desk request that the settlement policy counts as derived from a settled order
                // is dropped rather than sent twice.
                if (!OrderSettlementDeskPolicy.isDerivedDeskRequest(
                    request = deskRequest,
                    confirmedOrders = settledOrders,
                    shopId = token.shopId,
                )
                ) {
                    requests.add(deskRequest)
                }
            }
            // Inventory requests always come last, after the order, close and desk requests.
            requests.addAll(inventoryRequests)
            return requests
        }

        /**
         * Diffs two row lists by id. Example: old {1: a, 2: b} and new {2: b', 3: c} delete id 1,
         * put b' against b, put c against null, and skip unchanged rows.
         */
        private fun <T> PreparedMutationRows.replaceRows(
            table: String,
            old: List<T>,
            new: List<T>,
            id: (T) -> Long?,
            mutate: (T, T?) -> Unit,
        ) {
            val oldById = old.associateBy(id)
            val newById = new.associateBy(id)
            // `associateBy` merges duplicate ids, so a size mismatch means the new list repeats an
            // id; every new id must also be non-null and positive.
            require(newById.size == new.size && newById.keys.all { it != null && it > 0L })
            val removed = oldById.filterKeys { oldId -> oldId !in newById }
            removed.forEach { (oldId, _) -> delete(table, mapOf("id" to oldId)) }
            newById.forEach { (newId, value) ->
                val expected = oldById[newId]
                if (value != expected) mutate(value, expected)
            }
        }
    }
}
