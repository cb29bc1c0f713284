/*
 * Builds one order write without opening a transaction. It stages before/after row pairs into
 * `rows` for the order, desk, desk record, detail, goods, packages, fee records, inventory,
 * processes, approval continuations and command bookkeeping. It then assembles an
 * `OrderSyncBundle` snapshot and the JSON commands that go with it. Stored rows are read through
 * the DAOs so that each new row is paired with its stored version and superseded children can be
 * deleted. The payment barrier is checked before anything is staged. Local drafts return only the
 * snapshot, while other writes also get an `ORDER` command and, when a desk is given, a `DESK`
 * command.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.PreparedGoodsInventoryDelta
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierStore
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBlockedException
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object OrderPreparedWritePlanner {
    fun prepare(
        db: CoreRoomDatabase,
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        order: OrderInfoEntity, beforeOrder: OrderInfoEntity?,
        record: DeskRecordEntity?, beforeRecord: DeskRecordEntity?,
        desk: DeskInfoEntity?, beforeDesk: DeskInfoEntity?,
        detail: OrderInfoDetailEntity,
        goods: List<OrderGoodsItemEntity>, packages: List<OrderPackageItemEntity>,
        replaceChildren: Boolean,
        fees: OrderPreparedFeeRecords?,
        inventory: List<PreparedGoodsInventoryDelta>, recordsInventoryConsumption: Boolean,
        processes: List<OrderProcessEntity>, ownerSn: String,
        approvalDetailId: Long?, approvalContextJson: String?, approvalAction: String,
        command: OrderMutationCommitContext?,
        deferredApproval: OrderApprovalContinuationEntity? = null,
        localDraft: Boolean = false
    ): PreparedOrderWrite {
        // Fails fast with `IllegalStateException` when called inside an open transaction, because
        // all reads below are plain DAO reads.
        check(!db.inTransaction()) { "PREPARED_ORDER_REQUIRES_NO_TRANSACTION" }
        val shopId = token.shopId
        val orderId = requireNotNull(order.id)
        // The order must belong to the token's shop and have a positive id. Its revision must be
        // strictly higher than `beforeOrder`'s, with null counting as 0. For example, a stored
        // revision of 4 accepts 5 but rejects 4, and a new order needs at least revision 1.
        require(order.deptId == shopId && orderId > 0L && (order.revision ?: 0) > (beforeOrder?.revision ?: 0))
        // A null status means no barrier exists for this order. Otherwise `blocksMutationAt`
        // decides at the current time, and a blocked order throws before any row is staged.
        val paymentStatus = OrderPaymentMutationBarrierStore.load(db, token, orderId)
        if (paymentStatus != null && paymentStatus.blocksMutationAt(System.currentTimeMillis())) {
            throw OrderPaymentMutationBlockedException(orderId)
        }
        PreparedOrderRows.put(rows, order, beforeOrder)
        desk?.let { PreparedOrderRows.put(rows, it, beforeDesk) }
        record?.let { PreparedOrderRows.put(rows, it, beforeRecord) }
        // The stored children are read once here and reused for the deletions, for the before
        // values of `put`, and for the non-replacing snapshot lists further down.
        val detailBefore = db.orderInfoDetailDao().getByOrderId(orderId, shopId)
        val goodsBefore = db.orderGoodsItemDao().getByOrderId(orderId, shopId)
        val packageBefore = db.orderPackageItemDao().getByOrderId(orderId, shopId)
        if (replaceChildren) {
            // Drop stored children that are not part of the new write
            goodsBefore.filter { old -> goods.none { it.id == old.id } }.forEach { rows.delete("order_goods_item", mapOf("id" to it.id)) }
            packageBefore.filter { old -> packages.none { it.id == old.id } }.forEach { rows.delete("order_package_item", mapOf("id" to it.id)) }
            // When replacing, only the new detail survives. For example, stored details 7 and 8
            // with new detail 8 cause 7 to be deleted.
            detailBefore.filter { it.id != detail.id }.forEach { rows.delete("order_info_detail", mapOf("id" to it.id)) }
        }
        // `find` returns null for a new id, so the row is staged with no before value.
        PreparedOrderRows.put(rows, detail, detailBefore.find { it.id == detail.id })
        goods.forEach { row -> PreparedOrderRows.put(rows, row, goodsBefore.find { it.id == row.id }) }
        packages.forEach { row -> PreparedOrderRows.put(rows, row, packageBefore.find { it.id == row.id }) }
        val taxBefore = db.orderTaxRecordDao().getByOrderId(orderId, shopId)
        val additionalBefore = db.orderAdditionalRecordDao().getByOrderId(orderId, shopId)
        // A null `fees` leaves stored tax and additional rows untouched and keeps them in the
        // snapshot. A non-null `fees` fully replaces them, so an empty planned list deletes every
        // stored row of that kind.
        fees?.let { planned ->
            taxBefore.filter { old -> planned.taxes.none { it.id == old.id } }.forEach { rows.delete("order_tax_record", mapOf("id" to it.id)) }
            additionalBefore.filter { old -> planned.additional.none { it.id == old.id } }.forEach { rows.delete("order_additional_record", mapOf("id" to it.id)) }
            planned.taxes.forEach { row -> PreparedOrderRows.put(rows, row, taxBefore.find { it.id == row.id }) }
            planned.additional.forEach { row -> PreparedOrderRows.put(rows, row, additionalBefore.find { it.id == row.id }) }
        }
        // Each delta carries its own before and after rows. Dirty markers are built from the after
        // rows and paired with the stored key-value row under the same key.
        inventory.forEach { PreparedOrderRows.put(rows, it.after, it.before) }
        GoodsInventoryManager.prepareDirtyMarkers(inventory.map { it.after }).forEach {
            PreparedOrderRows.put(rows, it, db.coreKeyValueDao().getByKey(it.key))
        }
        processes.forEach { process ->
            require(process.deptId == shopId)
            // `prepareLocal` yields the process's links and task, which are staged alongside the
            // process with no before rows.
            val persistence = OrderProcessStore.prepareLocal(process, ownerSn)
            PreparedOrderRows.put(rows, process)
            persistence.links.forEach { PreparedOrderRows.put(rows, it) }
            PreparedOrderRows.put(rows, persistence.task)
        }
        approvalDetailId?.let { detailId ->
            val detailAfter = requireNotNull(detailBefore.find { it.id == detailId })
            val continuationBefore = requireNotNull(db.orderApprovalContinuationDao().getByDetailId(detailId, shopId))
            val approvalStatus = detailAfter.approveStatus
            // The stored continuation must match status, action, context and order according to
            // the policy and come back as `PENDING`. Otherwise `check` throws and nothing later is
            // staged.
            check(OrderApprovalContinuationPolicy.requireMatchingContinuation(
                approvalStatus, continuationBefore, approvalAction,
                requireNotNull(approvalContextJson), detailAfter.orderId, orderId
            ) == "PENDING")
            // The approved detail must not already carry stored goods or package items
            check(goodsBefore.none { it.detailId == detailId } && packageBefore.none { it.detailId == detailId })
            // The continuation is staged as `COMMITTED`, with its stored row as the before value.
            PreparedOrderRows.put(rows, continuationBefore.copy(
                state = "COMMITTED",
                updatedAt = System.currentTimeMillis()
            ), continuationBefore)
        }
        // The deferred continuation is staged as given, paired with any stored continuation for
        // the same detail. That stored row may be null.
        deferredApproval?.let { continuation ->
            PreparedOrderRows.put(
                rows,
                continuation,
                db.orderApprovalContinuationDao().getByDetailId(continuation.detailId, shopId)
            )
        }
        command?.let { mutationCommand ->
            require(
                mutationCommand.orderId == orderId &&
                    mutationCommand.writeAuthority.shopId == shopId
            )
            val result = OrderMutationCommitResult(
                commandId = mutationCommand.commandId,
                orderId = orderId,
                orderRevision = requireNotNull(order.revision),
                detailId = detail.id
            )
            // The committed receipt records the command id, order, revision and detail id. A
            // publication row is staged only when `prepare` returns one.
            PreparedOrderRows.put(
                rows,
                OrderMutationReceiptStore.prepareCommitted(mutationCommand, result, shopId)
            )
            OrderMutationPublicationStore.prepare(mutationCommand, shopId)?.let {
                PreparedOrderRows.put(rows, it)
            }
            val inbox = requireNotNull(db.syncLedgerDao().getInbox(mutationCommand.inboxEventId, shopId))
            // The inbox event must still be `RECEIVED`, with the same `receivedAt` the command's
            // lease was taken with. Any other state or time means the lease has lapsed and the
            // write is refused.
            check(inbox.state == "RECEIVED" &&
                inbox.receivedAt == mutationCommand.inboxLeaseReceivedAtMillis) {
                "订单命令 Inbox 租约已经失效"
            }
            // The inbox row is staged as `PROCESSED` with `lastError` cleared.
            PreparedOrderRows.put(
                rows,
                inbox.copy(state = "PROCESSED", processedAt = System.currentTimeMillis(), lastError = null),
                inbox
            )
        }
        // For example, with stored goods 1 and 2 and new goods 2 and 3: replacing yields 2 and 3
        // (1 was deleted above), while not replacing yields stored 1 followed by new 2 and 3.
        val details = if (replaceChildren) listOf(detail) else detailBefore.filter { it.id != detail.id } + detail
        val allGoods = (if (replaceChildren) emptyList() else goodsBefore.filter { old -> goods.none { it.id == old.id } }) + goods
        val allPackages = (if (replaceChildren) emptyList() else packageBefore.filter { old -> packages.none { it.id == old.id } }) + packages
        val payments = db.orderPaymentDao().getByOrderId(orderId, shopId)
        val taxes = fees?.taxes ?: taxBefore
        val additional = fees?.additional ?: additionalBefore
        // The list holds the stored processes for the order followed by the new ones.
        val allProcesses = db.orderProcessDao().getByOrderIds(listOf(orderId), shopId) + processes
        val sync = OrderSyncBundle(
            order = order,
            deskRecord = record,
            details = details,
            items = allGoods,
            packageItems = allPackages,
            payments = payments,
            taxRecords = taxes,
            additionalRecords = additional,
            processes = allProcesses
        )
        // A local draft returns before consumption, flow config and commands are prepared, so none
        // of those rows are staged.
        if (localDraft) return PreparedOrderWrite(requests = JSONArray(), snapshot = sync)
        // Consumption is recalculated from the snapshot whenever the caller records consumption or
        // a deferred approval is present. Every snapshot detail must have an id, because approval
        // statuses are keyed by it.
        if (recordsInventoryConsumption || deferredApproval != null) {
            val consumption = OrderInventoryConsumptionStore.row(
                shopId,
                orderId,
                BackendOrderInventoryConsumption.calculate(
                    db,
                    sync.order,
                    sync.details.associate { requireNotNull(it.id) to it.approveStatus },
                    sync.items,
                    sync.packageItems,
                    token
                )
            )
            PreparedOrderRows.put(rows, consumption, db.coreKeyValueDao().getByKey(consumption.key))
        }
        // The flow config is read before and after `prepareSubmission`. If a new config is
        // returned but the stored row changed in between, the write fails with
        // `PREPARED_FLOW_CONFIG_CHANGED`.
        val flowBefore = db.orderFlowConfigDao().getById(orderId)
        val report = OrderReportRemoteRepository.prepareSubmission(db, sync, token)
        report.flowConfig?.let { flow ->
            check(db.orderFlowConfigDao().getById(orderId) == flowBefore) { "PREPARED_FLOW_CONFIG_CHANGED" }
            PreparedOrderRows.put(rows, flow, flowBefore)
        }
        // There is exactly one `ORDER` command, carrying the report body built from the snapshot.
        val orderCommands = JSONArray().apply {
            add(JSONObject().apply {
                put("kind", "ORDER")
                put("orderId", orderId)
                put("body", report.body)
            })
        }
        val deskCommands = JSONArray()
        desk?.let {
            deskCommands.add(JSONObject().apply {
                put("kind", "DESK")
                // The flag is true whenever the status differs from the stored desk's. This
                // includes a missing `beforeDesk` combined with a non-null status.
                put("reportBackend", beforeDesk?.useStatus != it.useStatus)
                put("body", JSONObject().apply {
                    put("desk", JSON.toJSON(it))
                    put("record", JSON.toJSON(record))
                    put("status", it.useStatus)
                })
            })
        }
        // The last flag is true when at least one inventory delta was staged.
        return PreparedOrderWrite(orderCommands, sync, deskCommands, inventory.isNotEmpty())
    }
}
