/*
 * Checks a split of orders and stages every local row change it needs into rows, then returns the
 * list of request instructions to send. prepare checks order ids, shop and payment barriers, then
 * puts each order, diffs each child table through prepareReplace, and stages the desk record, the
 * process, its task and the process-order links. It then adds one ORDER instruction per resulting
 * order and, when the new record names a desk, a desk instruction at the end. Each staged row is
 * passed with its previous row, or null when it is new.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierStore
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBlockedException
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** Prepares the local row writes and the request instructions for a split order. */
object PreparedSplitOrderWritePlanner {
    /**
     * Requires non-null order ids, distinct ids in next, and every next order in the token's shop;
     * a failed check throws partway, after earlier orders have already been put into rows.
     */
    fun prepare(
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        before: List<OrderSyncBundle>,
        next: List<OrderSyncBundle>,
        beforeRecord: DeskRecordEntity?,
        nextRecord: DeskRecordEntity?,
        process: OrderProcessEntity,
        ownerSn: String
    ): JSONArray {
        val database = CoreDatabaseManager.getDatabase()
        val beforeById = before.associateBy { requireNotNull(it.order.id) }
        require(next.map { it.order.id }.distinct().size == next.size)
        next.forEach { bundle ->
            val orderId = requireNotNull(bundle.order.id)
            require(bundle.order.deptId == token.shopId)
            // A stored barrier only blocks if it is active at the current time; then
            // OrderPaymentMutationBlockedException stops the whole preparation.
            OrderPaymentMutationBarrierStore.load(database, token, orderId)?.takeIf {
                it.blocksMutationAt(System.currentTimeMillis())
            }?.let { throw OrderPaymentMutationBlockedException(orderId) }
            PreparedOrderRows.put(rows, bundle.order, beforeById[orderId]?.order)
        }
        // Child rows are matched by id across all bundles together, so a row that moves from one
        // order to another is updated rather than deleted and reinserted.
        before.flatMap { it.details }.let { old -> next.flatMap { it.details }.let { prepareReplace(rows, "order_info_detail", old, it, { item -> item.id }, PreparedOrderRows::put) } }
        before.flatMap { it.items }.let { old -> next.flatMap { it.items }.let { prepareReplace(rows, "order_goods_item", old, it, { item -> item.id }, PreparedOrderRows::put) } }
        before.flatMap { it.packageItems }.let { old -> next.flatMap { it.packageItems }.let { prepareReplace(rows, "order_package_item", old, it, { item -> item.id }, PreparedOrderRows::put) } }
        before.flatMap { it.taxRecords }.let { old -> next.flatMap { it.taxRecords }.let { prepareReplace(rows, "order_tax_record", old, it, { item -> item.id }, PreparedOrderRows::put) } }
        before.flatMap { it.additionalRecords }.let { old -> next.flatMap { it.additionalRecords }.let { prepareReplace(rows, "order_additional_record", old, it, { item -> item.id }, PreparedOrderRows::put) } }
        if (nextRecord != null) PreparedOrderRows.put(rows, nextRecord, beforeRecord)
        PreparedOrderRows.put(rows, process)
        val persistence = OrderProcessStore.prepareLocal(process, ownerSn)
        PreparedOrderRows.put(rows, persistence.task)
        // Old processes come first, so distinctBy keeps one entry per process id even when process
        // is already among them.
        val processes = (before.flatMap { it.processes } + process).distinctBy { it.id }
        // Existing links are keyed by process and order so each link staged below is paired with
        // its prior row.
        val oldLinks = database.orderProcessPersistenceDao().getLinksForOrders(token.shopId, beforeById.keys.toList())
            .associateBy { it.processId to it.orderId }
        // Every process is linked to every next order, so 2 processes and 3 orders stage 6 links;
        // a link is OWNER only when the process's orderId is that order.
        processes.forEach { current ->
            next.forEach { bundle ->
                val orderId = requireNotNull(bundle.order.id)
                PreparedOrderRows.put(rows, OrderProcessOrderLinkEntity(token.shopId, current.id, orderId, if (current.orderId == orderId) "OWNER" else "RELATED"), oldLinks[current.id to orderId])
            }
        }
        val instructions = JSONArray()
        // Sorting on a Boolean puts false first, so voided orders get their instructions after all
        // other orders.
        next.sortedBy { it.order.orderStatus == OrderLifecycleStatus.VOID.storageValue }.forEach { bundle ->
            val orderId = requireNotNull(bundle.order.id)
            // The stored flow config is read before prepareSubmission so it can be staged as the
            // prior row.
            val beforeFlow = database.orderFlowConfigDao().getById(orderId)
            // Each report is built with the combined process list rather than the bundle's own.
            val report = OrderReportRemoteRepository.prepareSubmission(database, bundle.copy(processes = processes), token)
            report.flowConfig?.let { PreparedOrderRows.put(rows, it, beforeFlow) }
            instructions.add(JSONObject().apply {
                this["kind"] = "ORDER"; this["orderId"] = orderId; this["body"] = report.body
                this["affectedOrderIds"] = next.map { requireNotNull(it.order.id) }
                this["kitchenOwnershipOrderIds"] = next.map { requireNotNull(it.order.id) }
            })
        }
        val deskId = nextRecord?.deskId
        // requireNotNull throws if the named desk is missing for this shop; the desk is staged
        // with itself as its prior row.
        if (nextRecord != null && deskId != null) {
            val desk = requireNotNull(database.deskInfoDao().getById(deskId, token.shopId))
            PreparedOrderRows.put(rows, desk, desk)
            instructions.add(PreparedDeskWritePlanner.request(desk, nextRecord, token))
        }
        return instructions
    }

    private fun <T> prepareReplace(
        rows: PreparedMutationRows,
        table: String,
        old: List<T>,
        next: List<T>,
        id: (T) -> Long?,
        put: (PreparedMutationRows, T, T?) -> Unit
    ) {
        val oldById = old.associateBy(id)
        val nextById = next.associateBy(id)
        // Ids in next must be non-null, positive and unique.
        require(nextById.size == next.size && nextById.keys.none { it == null || it <= 0L })
        // For old ids {1,2,3} and next ids {2,4}, rows 1 and 3 are deleted, 2 is put with its old
        // row and 4 with null.
        oldById.filterKeys { it !in nextById }.keys.forEach { rows.delete(table, mapOf("id" to it)) }
        nextById.forEach { (rowId, row) -> put(rows, row, oldById[rowId]) }
    }
}
