/*
 * Keeps this device's record of which order-process events it must upload for one shop, and when
 * each may be sent. recordLocalTask stores a task. freezeBoundary pins a group of stored tasks to
 * a boundary with a fixed request payload and digest. confirmBoundaryDependencies confirms that
 * boundary and releases its tasks once every required order revision is acknowledged, either by a
 * stored acknowledgement or by a void record. claimTask, markAcknowledged and markRetry then act
 * on a task under a lease token. mergeImportedPersistence folds imported rows in through
 * mergeOrderProcessUploadTask rather than overwriting them, and id lists are queried in chunks of
 * 300.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import android.database.sqlite.SQLiteException
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import java.util.concurrent.CancellationException

/**
 * Combines the stored task with an imported copy of the same process by a fixed precedence:
 * ACKNOWLEDGED on either side wins, then NEEDS_REVIEW, then a copy that brings a boundary the
 * stored row lacks, then WAITING_DEPENDENCY moving to PENDING; every other pair keeps the stored
 * row. For example, a stored LOCAL task without a boundary, merged with an imported PENDING task
 * frozen under boundary B, yields the imported row with the stored createdAtMillis.
 * mergeImportedPersistence writes the result only when it differs from the stored row.
 */
internal fun mergeOrderProcessUploadTask(
    existing: OrderProcessUploadTaskEntity,
    incoming: OrderProcessUploadTaskEntity,
): OrderProcessUploadTaskEntity {
    // Both rows must describe the same dept and process; a mismatch throws
    // IllegalArgumentException with the default message.
    require(existing.deptId == incoming.deptId && existing.processId == incoming.processId)
    // A null digest, boundaryId or ownerSn on either side counts as compatible. Any other mismatch throws
    // IllegalArgumentException.
    require(
        existing.orderId == incoming.orderId &&
            existing.recordId == incoming.recordId &&
            existing.transport == incoming.transport &&
            (existing.ownerSn == null || incoming.ownerSn == null || existing.ownerSn == incoming.ownerSn) &&
            (
                existing.requestDigest == null ||
                    incoming.requestDigest == null ||
                    existing.requestDigest == incoming.requestDigest && existing.requestPayload == incoming.requestPayload
                ) &&
            (existing.boundaryId == null || incoming.boundaryId == null || existing.boundaryId == incoming.boundaryId)
    ) {
        "同一流程事件的归属、发送责任或冻结请求冲突 existing=${JSON.toJSONString(existing)} incoming=${JSON.toJSONString(incoming)}"
    }
    // A stored acknowledgement is final: even an incoming NEEDS_REVIEW or a newer PENDING copy
    // leaves it untouched.
    if (existing.state == "ACKNOWLEDGED") return existing
    if (incoming.state == "ACKNOWLEDGED") {
        // The imported acknowledgement replaces the row but keeps the higher attempt count and the
        // stored creation time, and clears owner, lease and error; 3 stored attempts against 1
        // incoming gives 3.
        return incoming.copy(
            attemptCount = maxOf(existing.attemptCount, incoming.attemptCount),
            nextAttemptAtMillis = 0L,
            ownerSn = null,
            leaseUntilMillis = 0L,
            lastError = null,
            createdAtMillis = existing.createdAtMillis,
            updatedAtMillis = maxOf(existing.updatedAtMillis, incoming.updatedAtMillis),
        )
    }
    if (existing.state == "NEEDS_REVIEW") return existing
    if (incoming.state == "NEEDS_REVIEW") {
        // Only the state, the incoming lastError and the timestamp change; boundary, payload and
        // digest stay as stored, and owner and lease are dropped.
        return existing.copy(
            state = "NEEDS_REVIEW",
            ownerSn = null,
            leaseUntilMillis = 0L,
            lastError = incoming.lastError,
            updatedAtMillis = maxOf(existing.updatedAtMillis, incoming.updatedAtMillis),
        )
    }
    // The require above makes two non-null boundary ids equal, so this branch only runs when the
    // import is the first copy to be frozen; the imported frozen row wins whole, keeping only the
    // stored createdAtMillis.
    if (existing.boundaryId == null && incoming.boundaryId != null) {
        return incoming.copy(createdAtMillis = existing.createdAtMillis)
    }
    // A stored task still waiting on dependencies becomes PENDING when the other copy is already
    // PENDING or IN_FLIGHT; the incoming owner and lease are not taken over.
    if (
        existing.state == "WAITING_DEPENDENCY" &&
        incoming.state in setOf("PENDING", "IN_FLIGHT")
    ) {
        return existing.copy(
            state = "PENDING",
            updatedAtMillis = maxOf(existing.updatedAtMillis, incoming.updatedAtMillis),
        )
    }
    // Remaining pairs keep the stored row, e.g. stored PENDING against incoming LOCAL, or both
    // WAITING_DEPENDENCY.
    return existing
}

@Dao
abstract class OrderProcessPersistenceDao {

    /**
     * Inserts process-order links after checking them in bulk. Existing links, known process ids
     * and known order ids are each read once, in chunks of 300, before the loop. Links to orders
     * that have a void record are dropped without further checks. Every other link must name an
     * existing process and order of the current shop, or the whole call throws and nothing is
     * kept.
     */
    @Transaction
    open fun insertLinks(links: List<OrderProcessOrderLinkEntity>) {
        // Empty input returns before ShopDataScope is consulted.
        if (links.isEmpty()) return
        // 所有关联必须属于当前店铺
        val currentShop = ShopDataScope.requireCurrentShopId()
        require(links.all { it.deptId == currentShop })
        val orders = links.asSequence().map { it.orderId }.distinct().toList()
        val voidBundles = loadVoidBundles(currentShop, orders)
        // Set membership uses data-class equality over all four fields, so a row that differs only
        // in relationType counts as new and is inserted.
        val linked = links.asSequence().map { it.processId }.distinct().chunked(300)
            .flatMap { current -> getLinksForProcesses(currentShop, current).asSequence() }
            .toSet()
        // Only process ids returned here pass the existence check below; parentOrders plays the
        // same role for orders.
        val parentProcesses = links.asSequence().map { it.processId }.distinct().chunked(300)
            .flatMap { current -> getProcessParentIds(currentShop, current).asSequence() }
            .toSet()
        val parentOrders = orders.chunked(300)
            .flatMap { current -> getOrderParentIds(currentShop, current).asSequence() }
            .toSet()
        // Rows are checked and written one at a time, so a bad row late in the list throws after
        // earlier rows were inserted, and the transaction rolls those back.
        links.forEach { row ->
            ShopDataScope.requireUnchanged(row.deptId)
            require(row.processId > 0 && row.orderId > 0)
            require(row.relationType.isNotBlank())
            // 已存在作废记录的订单不再写入关联
            val orderRelativeToCurrentShopScope = row.orderId in voidBundles
            // Because the voided branch skips this check, a link to a voided order is dropped even
            // when its process does not exist.
            if (!orderRelativeToCurrentShopScope) {
                check(
                    row.processId in parentProcesses &&
                        row.orderId in parentOrders
                ) { "流程展示关联的订单或事件不存在，或不属于当前店铺" }
                // linked is read once before the loop, so an identical row repeated in the input
                // reaches insertLinkRow twice; its return value is ignored.
                if (row !in linked) {
                    insertLinkRow(row)
                }
            }
        }
    }

    /** 写入本地流程发送责任；已存在时只核对一致性并返回 false。 */
    @Transaction
    open fun recordLocalTask(task: OrderProcessUploadTaskEntity): Boolean {
        ShopDataScope.requireUnchanged(task.deptId)
        require(task.processId > 0 && task.transport == "PROCESS")
        require(task.state in setOf("LOCAL", "NEEDS_REVIEW"))
        // ownerSn may be null or blank only for a NEEDS_REVIEW task.
        require(task.state == "NEEDS_REVIEW" || !task.ownerSn.isNullOrBlank())
        require(task.boundaryId == null && task.boundaryType == null)
        require(
            task.attemptCount == 0 &&
                task.leaseToken == null && task.acknowledgedAtMillis == null
        )
        // Payload and digest travel together: both set, or both null until freezeBoundary supplies
        // them.
        require((task.requestPayload == null) == (task.requestDigest == null))
        // Exactly one matching process row must exist in the same dept; zero or several throw
        // IllegalStateException.
        check(countProcessParent(task.deptId, task.processId) == 1) { "流程发送责任缺少同店事件" }
        // A repeat with the same ownership returns false without writing, even if state or ownerSn
        // differ. The snapshots conflict only when both sides carry a digest and the digest or
        // payload differs.
        getTask(task.deptId, task.processId)?.let { existing ->
            check(
                existing.orderId == task.orderId &&
                    existing.recordId == task.recordId &&
                    existing.transport == task.transport
            ) { "重复流程发送责任的业务归属或提交方式冲突" }
                check(
                    task.requestDigest == null || existing.requestDigest == null ||
                        (existing.requestDigest == task.requestDigest &&
                            existing.requestPayload == task.requestPayload)
                ) { "重复流程发送责任的请求快照冲突" }
            return false
        }
        // True unless insertTaskRow reports -1.
        return insertTaskRow(task) != -1L
    }

    /**
     * Pins a set of already stored tasks to one boundary, together with their final request
     * payload and digest. The boundary's process list must match the tasks one to one. The
     * boundary row is inserted, or compared with requireSameOrderProcessBoundary when the id
     * already exists. Tasks already frozen under this boundary with the same snapshot are skipped,
     * so repeating the call with the same input writes nothing new. Confirming dependencies is a
     * separate call.
     */
    @Transaction
    open fun freezeBoundary(
        boundary: OrderProcessUploadBoundaryEntity,
        tasks: List<OrderProcessUploadTaskEntity>
    ) {
        ShopDataScope.requireUnchanged(boundary.deptId)
        require(boundary.boundaryId.isNotBlank() && boundary.businessReceipt.isNotBlank())
        require(
            boundary.ownerSn.isNotBlank() &&
                boundary.boundaryType in setOf("SETTLE", "CANCEL_ORDER", "RETURN_ORDER", "DESK_CLOSED")
        )
        // Release happens only through confirmBoundaryDependencies, or for imported rows inside
        // mergeImportedPersistence.
        require(!boundary.dependenciesConfirmed) { "必须核对后台确切请求版本后单独确认边界依赖" }
        // Each JSON element goes through toString().toLong(), so [12,15] and ["12","15"] both give
        // 12 and 15; a non-numeric element throws NumberFormatException.
        val processIds = JSON.parseArray(boundary.processIdsJson).map { it.toString().toLong() }
        require(processIds.isNotEmpty() && processIds.all { it > 0 })
        require(processIds.distinct().size == processIds.size)
        // With processIds [12,15], tasks for 12 and 15 pass. Tasks 12 and 12 fail the set test,
        // and tasks 12, 15 and 15 pass the set test but fail the size test.
        require(tasks.map { it.processId }.toSet() == processIds.toSet() && tasks.size == processIds.size)
        // The return value is not used here.
        parseOrderProcessBoundaryDependencies(
            boundary.requiredOrderRevisionsJson,
            boundary.boundaryType
        )
        // An empty-desk boundary also needs the desk-closure facts checked by
        // requireClosedDeskTasks.
        if (boundary.boundaryType == "DESK_CLOSED") {
            requireClosedDeskTasks(boundary.deptId, tasks)
        }
        // A boundary id that is already stored must match this boundary; a new id is inserted.
        getBoundary(boundary.deptId, boundary.boundaryId)?.let {
            requireSameOrderProcessBoundary(it, boundary)
        } ?: insertBoundaryRow(boundary)
        tasks.forEach { task ->
            require(task.deptId == boundary.deptId && task.ownerSn == boundary.ownerSn)
            val payload = requireNotNull(task.requestPayload)
            require(payload.isNotBlank())
            val digest = requireNotNull(task.requestDigest)
            require(digest.isNotBlank())
            val current = getTask(boundary.deptId, task.processId)
                ?: throw IllegalArgumentException("边界缺少已落库的本地发送责任")
            check(
                current.orderId == task.orderId && current.recordId == task.recordId &&
                    current.transport == task.transport
            ) { "边界改变流程真实归属或提交方式" }
            // A task already frozen under this boundary with the same snapshot is left alone,
            // which makes a repeated freeze do nothing; any other frozen state throws.
            if (current.boundaryId != null) {
                check(current.boundaryId == boundary.boundaryId && current.requestDigest == digest && current.requestPayload == payload) {
                    "流程已属于其它边界或请求快照发生变化"
                }
                return@forEach
            }
            // A snapshot recorded earlier by recordLocalTask must equal the one being frozen.
            check(current.requestDigest == null || (current.requestDigest == digest && current.requestPayload == payload)) { "流程生成后的请求快照不能变化" }
            // The boundary's createdAtMillis is passed as the write time, not the clock.
            val changed = freezeTaskRow(
                boundary.deptId, task.processId, boundary.boundaryId, boundary.boundaryType,
                payload, digest, boundary.ownerSn, boundary.createdAtMillis
            )
            // A count other than 1 means freezeTaskRow matched no row in a state it accepts; the
            // exception rolls back the boundary insert and the tasks frozen before this one.
            check(changed == 1) { "流程不处于可冻结的本地状态，不能隐式放行待核对事件" }
        }
    }

    /**
     * Returns the stored acknowledgements for the given orders, plus, for orders that have none,
     * the acknowledgements kept inside their void records. The list goes into one IN query, so
     * callers keep it small; confirmBoundaryDependencies sends chunks of 300.
     */
    @Transaction
    open fun getBackendAcknowledgements(
        shopId: Long,
        orderIds: List<Long>
    ): List<OrderBackendAcknowledgementEntity> {
        val current = getBackendAcknowledgementRows(shopId, orderIds)
        val confirmed = current.map { it.orderId }.toSet()
        return current + loadVoidBundles(shopId, orderIds.filterNot { it in confirmed })
            .values.flatMap { it.processPersistence.backendAcknowledgements }
    }

    /**
     * Reads void records in chunks of 300, using keys from OrderVoidRecordCodec.key, and decodes
     * them together; callers look the result up by order id, and orders without a record are
     * simply absent.
     */
    private fun loadVoidBundles(shopId: Long, orderIds: List<Long>): Map<Long, OrderSyncBundle> =
        orderIds.asSequence().distinct().chunked(300)
            .flatMap { current ->
                getVoidRecordRows(current.map { OrderVoidRecordCodec.key(shopId, it) }).asSequence()
            }
            .let { OrderVoidRecordCodec.decodeAll(shopId, it.toList()) }

    /**
     * Stores one backend order confirmation. When the order row is gone, the confirmation must
     * instead match a void record whose order revision is at least the confirmed one. That
     * record's value is then rewritten with confirmedValue, and a null from confirmedValue means
     * no write. Otherwise a new acknowledgement is inserted, or, if the insert reports -1, the
     * stored one is advanced.
     */
    @Transaction
    open fun recordBackendConfirmation(confirmation: OrderBackendAcknowledgementEntity) {
        ShopDataScope.requireUnchanged(confirmation.deptId)
        require(confirmation.orderId > 0 && confirmation.revision >= 0)
        if (countOrderParent(confirmation.deptId, confirmation.orderId) == 0) {
            val row = getVoidRecordRows(listOf(OrderVoidRecordCodec.key(confirmation.deptId, confirmation.orderId))).singleOrNull()
            val bundle = row?.let { OrderVoidRecordCodec.decode(confirmation.deptId, it) }
            // A missing revision counts as 0. With a void revision of 4, confirmation revisions up
            // to 4 pass and 5 throws IllegalStateException.
            check(bundle != null && (bundle.order.revision ?: 0) >= confirmation.revision) { "后台订单确认缺少同店订单" }
            val value = OrderVoidRecordCodec.confirmedValue(requireNotNull(row), confirmation) ?: return
            updateVoidRecordValue(row.key, value, System.currentTimeMillis())
            return
        }
        if (insertBackendAcknowledgementRow(confirmation) == -1L) {
            advanceBackendAcknowledgementRow(
                confirmation.deptId,
                confirmation.orderId,
                confirmation.revision,
                confirmation.confirmedAtMillis
            )
        }
    }

    /**
     * Runs the dependency check in its own transaction; mergeImportedPersistence calls the private
     * body directly, inside the import transaction.
     */
    @Transaction
    open fun confirmBoundaryDependencies(shopId: Long, boundaryId: String, now: Long): Boolean {
        return confirmBoundaryDependenciesInTransaction(shopId, boundaryId, now)
    }

    /**
     * Returns false when the boundary is missing or any required order revision is not yet
     * confirmed; otherwise it confirms the boundary and releases its tasks. An order counts as
     * confirmed when its acknowledgement, or failing that its void record, reaches the required
     * revision; a missing value counts as -1. Example: required {7:3, 9:2}, an acknowledgement for
     * 7 at revision 3, none for 9, and a void record for 9 at revision 2 satisfy both, so the
     * boundary is released. An empty requirement map passes at once.
     */
    private fun confirmBoundaryDependenciesInTransaction(shopId: Long, boundaryId: String, now: Long): Boolean {
        ShopDataScope.requireUnchanged(shopId)
        val boundary = getBoundary(shopId, boundaryId) ?: return false
        val required = parseOrderProcessBoundaryDependencies(
            boundary.requiredOrderRevisionsJson,
            boundary.boundaryType
        )
        // Empty-desk boundaries recheck, before release, that every listed task still exists and
        // the desk facts still hold.
        if (boundary.boundaryType == "DESK_CLOSED") {
            val processIds = JSON.parseArray(boundary.processIdsJson).map { it.toString().toLong() }
            val tasks = getTasksForProcesses(shopId, processIds)
            check(tasks.size == processIds.size)
            requireClosedDeskTasks(shopId, tasks)
        }
        // associateBy keeps the last row per order when several come back.
        val acknowledgements = required.keys.toList().chunked(300)
            .flatMap { current ->
                getBackendAcknowledgements(shopId, current).asSequence()
            }.associateBy { it.orderId }
        val unsatisfiedOrders = required.filterNot { (orderId, revision) ->
            (acknowledgements[orderId]?.revision ?: -1) >= revision
        }
        val voidBundles = loadVoidBundles(shopId, unsatisfiedOrders.keys.toList())
        val satisfied = unsatisfiedOrders.all { (orderId, revision) ->
            (voidBundles[orderId]?.order?.revision ?: -1) >= revision
        }
        if (!satisfied) return false
        releaseConfirmedBoundary(boundary, now)
        return true
    }

    /**
     * Two row writes whose counts are ignored; callers already hold a transaction, so both land
     * together.
     */
    private fun releaseConfirmedBoundary(boundary: OrderProcessUploadBoundaryEntity, now: Long) {
        confirmBoundaryRow(boundary.deptId, boundary.boundaryId)
        releaseBoundaryTasksRow(boundary.deptId, boundary.boundaryId, now)
    }

    /** 为仍在本地的空桌关闭流程生成 DESK_CLOSED 边界，冻结后立即尝试确认依赖。 */
    @Transaction
    open fun freezeClosedDeskTask(shopId: Long, processId: Long, now: Long) {
        ShopDataScope.requireUnchanged(shopId)
        // The task must exist (a missing task throws IllegalArgumentException) and must already
        // carry a payload and digest, because freezeBoundary requires them.
        val task = requireNotNull(getTask(shopId, processId))
        // Tasks that are no longer LOCAL or already have a boundary return quietly, so a repeated
        // call does nothing.
        if (
            task.state != "LOCAL" || task.boundaryId != null
        ) return
        requireClosedDeskTasks(shopId, listOf(task))
        val recordId = requireNotNull(task.recordId)
        // requireClosedDeskTasks has already shown that the desk row exists, so single() finds
        // exactly one.
        val desk = getProcessDeskRecords(shopId, listOf(recordId)).single()
        val ownerSn = requireNotNull(task.ownerSn)
        // Example: process 42 owned by A1, on desk 8 closed at T, gives boundary id
        // DESK_CLOSED:42:A1 and receipt DESK_CLOSED:8:T. The desk was fetched by the task's
        // recordId, so the receipt prefix matches what validateImportedDeskClosure expects on
        // import.
        val boundaryId = "DESK_CLOSED:$processId:$ownerSn"
        val closedReceipt = "DESK_CLOSED:${desk.id}:${desk.closeTime}"
        // No order revisions are required ({}), and the only process listed is this one.
        val boundary = OrderProcessUploadBoundaryEntity(
            shopId, boundaryId, "DESK_CLOSED", "{}",
            "[$processId]", closedReceipt, ownerSn, now
        )
        freezeBoundary(boundary, listOf(task))
        // With nothing required, the confirmation releases the boundary in the same transaction
        // once the desk facts pass again; its Boolean result is ignored.
        confirmBoundaryDependencies(shopId, boundary.boundaryId, now)
    }

    /**
     * Throws IllegalArgumentException unless four conditions hold. Every task must belong to the
     * shop, have no order and have a positive recordId. None of the processes may have an order
     * link. Each distinct desk record must exist in the shop with no order (null or 0), a
     * non-blank closeTime and flow status EMPTY. Two tasks on desk 5 need only one desk row.
     */
    private fun requireClosedDeskTasks(
        shopId: Long,
        tasks: List<OrderProcessUploadTaskEntity>
    ) {
        require(tasks.isNotEmpty() && tasks.all {
            it.deptId == shopId && it.orderId == null && (it.recordId ?: 0L) > 0L
        })
        val processIds = tasks.map { it.processId }
        require(
            getLinksForProcesses(shopId, processIds).isEmpty()
        ) { "关联订单的流程不能走空桌关闭边界" }
        val recordIds = tasks.map { requireNotNull(it.recordId) }.distinct()
        val desks = getProcessDeskRecords(shopId, recordIds)
        require(
            desks.size == recordIds.size && desks.all {
                (it.orderId ?: 0L) == 0L && !it.closeTime.isNullOrBlank() &&
                    it.deskFlowStatus == "EMPTY"
            }
        ) { "流程缺少同店空桌关闭事实" }
    }

    /**
     * Takes a lease on one task. The lease must end after now, and true means claimTaskRow changed
     * exactly one row.
     */
    @Transaction
    open fun claimTask(
        shopId: Long,
        processId: Long,
        ownerSn: String,
        digest: String,
        leaseToken: String,
        leaseUntil: Long,
        now: Long
    ): Boolean {
        ShopDataScope.requireUnchanged(shopId)
        require(leaseToken.isNotBlank() && ownerSn.isNotBlank() && digest.isNotBlank() && leaseUntil > now)
        return claimTaskRow(shopId, processId, ownerSn, digest, leaseToken, leaseUntil, now) == 1
    }

    /**
     * True only when markAcknowledgedRow changed exactly one row for this digest and lease token.
     */
    @Transaction
    open fun markAcknowledged(
        shopId: Long,
        processId: Long,
        digest: String,
        leaseToken: String,
        now: Long
    ): Boolean {
        ShopDataScope.requireUnchanged(shopId)
        return markAcknowledgedRow(shopId, processId, digest, leaseToken, now) == 1
    }

    @Transaction
    open fun markRetry(
        shopId: Long,
        processId: Long,
        digest: String,
        leaseToken: String,
        error: String,
        nextAttemptAt: Long,
        now: Long
    ): Boolean {
        ShopDataScope.requireUnchanged(shopId)
        // nextAttemptAt may equal now, meaning an immediate retry; an earlier time throws.
        require(nextAttemptAt >= now)
        return markRetryRow(
            shopId,
            processId,
            digest,
            leaseToken,
            error,
            nextAttemptAt,
            now
        ) == 1
    }

    @Transaction
    open fun recordPendingFailure(
        shopId: Long,
        processId: Long,
        ownerSn: String,
        error: String,
        now: Long
    ): Boolean {
        ShopDataScope.requireUnchanged(shopId)
        // True only when exactly one row took the failure.
        return recordPendingFailureRow(shopId, processId, ownerSn, error, now) == 1
    }

    /** 草稿订单及其流程都仍停留在本地未发布状态时才允许关闭。 */
    @Transaction
    open fun canCloseUnpublishedDraft(shopId: Long, orderIds: List<Long>): Boolean {
        ShopDataScope.requireUnchanged(shopId)
        // Duplicates collapse first, so [5,5,6] is checked as two orders and needs a draft count
        // of 2; an empty list allows closing.
        val ids = orderIds.distinct()
        if (ids.isEmpty()) return true
        // The whole list goes into one IN query, hence the limit of 300 distinct orders.
        require(ids.all { it > 0L } && ids.size <= 300)
        if (countUnpublishedDraftOrders(shopId, ids) != ids.size) {
            return false
        }
        // For each chunk of draft-owned processes, none may be linked to orders outside the list,
        // and each must have a task row that is LOCAL and has no boundary. A missing task row
        // makes the sizes differ and returns false.
        for (processIds in getDraftOwnedProcessIds(shopId, ids).chunked(300)) {
            if (countProcessesLinkedOutsideDrafts(shopId, processIds, ids) > 0) {
                return false
            }
            val tasks = getTasksForProcesses(shopId, processIds)
            if (tasks.size != processIds.size || tasks.any {
                    it.state != "LOCAL" || it.boundaryId != null
                }
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Returns how many rows recoverExpiredLeasesRow changed.
     */
    @Transaction
    open fun recoverExpiredLeases(shopId: Long, now: Long): Int {
        ShopDataScope.requireUnchanged(shopId)
        return recoverExpiredLeasesRow(shopId, now)
    }

    /**
     * Folds an imported snapshot into the local rows of one shop. Rows from another shop fail the
     * whole call. Links and backend acknowledgements are written first, and a failure there also
     * aborts everything. Boundaries, then tasks, then confirmed boundaries are handled one row at
     * a time: a rejected row is logged and skipped while the rest go on, but database errors still
     * abort. The maps of existing tasks and boundaries are updated as rows go in, so later rows
     * see earlier ones.
     */
    @Transaction
    open fun mergeImportedPersistence(
        shopId: Long,
        links: List<OrderProcessOrderLinkEntity>,
        boundaries: List<OrderProcessUploadBoundaryEntity>,
        tasks: List<OrderProcessUploadTaskEntity>,
        backendAcknowledgements: List<OrderBackendAcknowledgementEntity>
    ) {
        ShopDataScope.requireUnchanged(shopId)
        require(
            links.all { it.deptId == shopId } &&
                boundaries.all { it.deptId == shopId } &&
                tasks.all { it.deptId == shopId } &&
                backendAcknowledgements.all { it.deptId == shopId }
        )
        // 先读出本地已有的任务与边界，导入时逐项核对或合并，不直接覆盖。
        val taskProcessIds = tasks.map { it.processId }.distinct()
        // Existence is checked only for process ids named by incoming tasks, so an imported
        // DESK_CLOSED boundary is accepted only when its process also arrives with a task in this
        // import.
        val parentProcesses = taskProcessIds.chunked(300).flatMap {
            getProcessParentIds(shopId, it).asSequence()
        }.toSet()
        val existingTasks = taskProcessIds.chunked(300).flatMap {
            getTasksForProcesses(shopId, it).asSequence()
        }.associateBy { it.processId }.toMutableMap()
        val incomingTasks = tasks.associateBy { it.processId }
        // Boundary ids come from both lists, so a task can find a boundary that exists only
        // locally.
        val existingBoundaries = (
            boundaries.map { it.boundaryId } + tasks.mapNotNull { it.boundaryId }
            ).distinct().chunked(300).flatMap {
            getBoundariesByIds(shopId, it).asSequence()
        }.associateBy { it.boundaryId }.toMutableMap()
        insertLinks(links)
        backendAcknowledgements.forEach(::recordBackendConfirmation)
        // 单行导入失败只记录，数据库异常仍然向上抛出
        fun logFailure(row: Any?, failure: Exception) {
            if (failure is SQLiteException) throw failure
            ShopDataScope.requireUnchanged(shopId)
            logSyncFailure(
                "OrderProcessPersistence",
                "订单副本流水责任无效 shopId=$shopId",
                JSON.toJSONString(row),
                failure
            )
        }
        fun importBoundary(boundary: OrderProcessUploadBoundaryEntity) {
            require(
                boundary.boundaryId.isNotBlank() && boundary.ownerSn.isNotBlank() &&
                    boundary.businessReceipt.isNotBlank()
            )
            require(boundary.boundaryType in setOf("SETTLE", "CANCEL_ORDER", "RETURN_ORDER", "DESK_CLOSED"))
            val boundaryProcessIds = JSON.parseArray(boundary.processIdsJson)
                .map { it.toString().toLong() }
            require(
                boundaryProcessIds.isNotEmpty() &&
                    boundaryProcessIds.all { it > 0 } &&
                    boundaryProcessIds.distinct().size == boundaryProcessIds.size
            )
            parseOrderProcessBoundaryDependencies(
                boundary.requiredOrderRevisionsJson,
                boundary.boundaryType
            )
            // An empty-desk boundary must list exactly one process, or single() throws; the
            // incoming task is preferred over the stored one for the receipt check.
            if (boundary.boundaryType == "DESK_CLOSED") {
                val processId = boundaryProcessIds.single()
                require(processId in parentProcesses) { "导入空桌关闭边界缺少同店事件" }
                validateImportedDeskClosure(
                    boundary,
                    requireNotNull(incomingTasks[processId] ?: existingTasks[processId])
                )
            }
            val existing = existingBoundaries[boundary.boundaryId]
            if (existing != null) {
                requireSameOrderProcessBoundary(existing, boundary)
            } else {
                // New boundaries are always stored unconfirmed; the imported flag is acted on only
                // after the recheck at the end. The map entry lets tasks later in this call find
                // the boundary.
                val copy = boundary.copy(dependenciesConfirmed = false)
                insertBoundaryRow(copy)
                existingBoundaries[boundary.boundaryId] = copy
            }
        }
        val importedBoundaries = ArrayList<OrderProcessUploadBoundaryEntity>()
        for (boundary in boundaries) {
            try {
                importBoundary(boundary)
                // A boundary that already existed and matched also counts as imported.
                importedBoundaries += boundary
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logFailure(boundary, e)
            }
        }
        // Ids of boundaries whose import threw; tasks pointing at them are rejected even when a
        // local copy exists.
        val unimportedBoundaries = boundaries.map { it.boundaryId }.toSet() -
            importedBoundaries.map { it.boundaryId }.toSet()
        // Accepts a task only if it has a known state, an owner unless NEEDS_REVIEW, an
        // acknowledgement time if ACKNOWLEDGED, and an existing process. An unbounded task must be
        // LOCAL or NEEDS_REVIEW. A bounded task must be listed by a boundary known here, share its
        // type and owner, and carry a payload and digest. New tasks are inserted as they arrive;
        // known ones go through mergeOrderProcessUploadTask, whose conflicts throw and are logged.
        fun importTask(task: OrderProcessUploadTaskEntity) {
            require(task.processId > 0)
            require(task.transport == "PROCESS")
            require(
                task.state in setOf(
                    "LOCAL",
                    "WAITING_DEPENDENCY",
                    "PENDING",
                    "IN_FLIGHT",
                    "ACKNOWLEDGED",
                    "NEEDS_REVIEW"
                )
            )
            require(task.state == "NEEDS_REVIEW" || !task.ownerSn.isNullOrBlank())
            require(
                task.state != "ACKNOWLEDGED" ||
                    task.acknowledgedAtMillis != null
            )
            require(task.attemptCount >= 0)
            check(task.processId in parentProcesses) { "导入流程责任缺少同店事件" }
            val boundaryId = task.boundaryId
            if (boundaryId == null) {
                // 未绑定边界的流程只能处于本地或待核对状态
                require(task.state in setOf("LOCAL", "NEEDS_REVIEW"))
            } else {
                require(boundaryId !in unimportedBoundaries) { "导入流程责任对应的边界存在冲突" }
                val boundary = requireNotNull(existingBoundaries[boundaryId]) { "导入流程责任缺少成功业务边界" }
                require(
                    task.processId in JSON.parseArray(boundary.processIdsJson).map { it.toString().toLong() } &&
                        task.boundaryType == boundary.boundaryType
                )
                require(task.ownerSn == boundary.ownerSn)
                require(
                    !task.requestPayload.isNullOrBlank() &&
                        !task.requestDigest.isNullOrBlank()
                )
            }
            val current = existingTasks[task.processId]
            if (current == null) {
                // The map is updated without looking at insertTaskRow's result.
                insertTaskRow(task)
                existingTasks[task.processId] = task
            } else {
                val merged = mergeOrderProcessUploadTask(current, task)
                // Writes only when the merge changed something.
                if (merged != current) {
                    updateImportedTaskRow(merged)
                    existingTasks[task.processId] = merged
                }
            }
        }
        for (task in tasks) {
            try {
                importTask(task)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logFailure(task, e)
            }
        }
        // 导入时已声明依赖确认的边界重新核对后放行
        val gatedImportedBoundaries = importedBoundaries.filter { it.dependenciesConfirmed }
        for (boundary in gatedImportedBoundaries) {
            try {
                // An empty-desk boundary is released once its receipt matches the task's desk
                // record, without the dependency check. Other boundaries go through the full check
                // and stay waiting when it returns false. The boundary's createdAtMillis serves as
                // the release time.
                if (boundary.boundaryType == "DESK_CLOSED") {
                    val processId = JSON.parseArray(boundary.processIdsJson).single().toString().toLong()
                    // existingTasks already holds the tasks inserted or merged above.
                    val task = requireNotNull(existingTasks[processId]) { "导入空桌关闭边界缺少冻结任务" }
                    validateImportedDeskClosure(boundary, task)
                    releaseConfirmedBoundary(boundary, boundary.createdAtMillis)
                } else {
                    confirmBoundaryDependenciesInTransaction(
                        shopId,
                        boundary.boundaryId,
                        boundary.createdAtMillis
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logFailure(boundary, e)
            }
        }
    }

    /**
     * Calls requiredOrderRevisions with the pair and ignores its result. It then requires the
     * receipt to start with DESK_CLOSED:<recordId>: followed by non-blank text. With recordId 8,
     * DESK_CLOSED:8:T passes, while DESK_CLOSED:8: and DESK_CLOSED:9:T throw
     * IllegalArgumentException.
     */
    private fun validateImportedDeskClosure(
        boundary: OrderProcessUploadBoundaryEntity,
        task: OrderProcessUploadTaskEntity
    ) {
        OrderProcessUploadQueuePolicy.requiredOrderRevisions(task, boundary)
        val prefix = "DESK_CLOSED:${task.recordId}:"
        boundary.businessReceipt
            .takeIf { it.startsWith(prefix) }
            ?.substring(prefix.length)
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("导入空桌关闭凭据与冻结开桌记录不一致")
    }

    /**
     * 事务方法内部使用的单行读写基元。
     */
    protected abstract fun insertBoundaryRow(boundary: OrderProcessUploadBoundaryEntity): Long
    /**
     * recordLocalTask reads -1 as not inserted; mergeImportedPersistence ignores the result.
     */
    protected abstract fun insertTaskRow(task: OrderProcessUploadTaskEntity): Long
    protected abstract fun updateImportedTaskRow(task: OrderProcessUploadTaskEntity)
    /**
     * claimTask treats a count of 1 as a successful claim.
     */
    protected abstract fun claimTaskRow(
        shopId: Long,
        processId: Long,
        ownerSn: String,
        digest: String,
        leaseToken: String,
        leaseUntil: Long,
        now: Long
    ): Int
    /**
     * freezeBoundary requires this to change exactly one row.
     */
    protected abstract fun freezeTaskRow(
        shopId: Long,
        processId: Long,
        boundaryId: String,
        boundaryType: String,
        payload: String,
        digest: String,
        ownerSn: String,
        now: Long
    ): Int
    protected abstract fun markAcknowledgedRow(
        shopId: Long,
        processId: Long,
        digest: String,
        leaseToken: String,
        now: Long
    ): Int
    protected abstract fun markRetryRow(
        shopId: Long,
        processId: Long,
        digest: String,
        leaseToken: String,
        error: String,
        nextAttemptAt: Long,
        now: Long
    ): Int
    protected abstract fun recordPendingFailureRow(
        shopId: Long,
        processId: Long,
        ownerSn: String,
        error: String,
        now: Long
    ): Int

    /**
     * Counts draft-state outbox rows whose JSON orderId is in the list, skipping rows with invalid
     * JSON; canCloseUnpublishedDraft compares the count with the number of distinct ids.
     */
    @Query(
        """
        SELECT COUNT(*) FROM draft_outbox
        WHERE deptId = :shopId AND state = 'draft'
          AND json_valid(entityJson)
          AND CAST(json_extract(entityJson, '$.orderId') AS INTEGER) IN (:orderIds)
        """
    )
    protected abstract fun countUnpublishedDraftOrders(
        shopId: Long,
        orderIds: List<Long>
    ): Int

    /**
     * Any non-zero count stops the draft from closing.
     */
    protected abstract fun countProcessesLinkedOutsideDrafts(
        shopId: Long,
        processIds: List<Long>,
        orderIds: List<Long>
    ): Int

    /**
     * Collects process ids linked to the given orders. It adds unbounded tasks that have a
     * draft-state outbox row keyed OPGL:<processId>:<orderId> for an outbox entry of one of those
     * orders; for process 42 and order 7 the key is OPGL:42:7. UNION removes duplicates.
     */
    @Query(
        """
        SELECT processId FROM order_process_links
        WHERE deptId = :shopId AND orderId IN (:orderIds)
        UNION
        SELECT u.processId FROM order_process_upload_tasks u
        JOIN draft_outbox od
          ON od.deptId = u.deptId
          AND json_valid(od.entityJson)
          AND CAST(json_extract(od.entityJson, '$.orderId') AS INTEGER) IN (:orderIds)
        LEFT JOIN draft_outbox d
          ON d.deptId = u.deptId
          AND d.outboxKey = 'OPGL:' || u.processId || ':' ||
            CAST(json_extract(od.entityJson, '$.orderId') AS INTEGER)
        WHERE u.deptId = :shopId AND u.boundaryId IS NULL
          AND d.outboxKey IS NOT NULL
          AND d.state = 'draft'
        """
    )
    protected abstract fun getDraftOwnedProcessIds(
        shopId: Long,
        orderIds: List<Long>
    ): List<Long>

    protected abstract fun insertLinkRow(link: OrderProcessOrderLinkEntity): Long
    /**
     * Used when inserting a confirmation returns -1.
     */
    protected abstract fun advanceBackendAcknowledgementRow(
        shopId: Long,
        orderId: Long,
        revision: Long,
        confirmedAtMillis: Long
    ): Int
    protected abstract fun getBackendAcknowledgementRows(
        shopId: Long,
        orderIds: List<Long>
    ): List<OrderBackendAcknowledgementEntity>
    protected abstract fun insertBackendAcknowledgementRow(
        confirmation: OrderBackendAcknowledgementEntity
    ): Long
    /**
     * Keys are built by OrderVoidRecordCodec.key; callers pass at most 300 at a time.
     */
    @Query(
        """
        SELECT * FROM core_key_values
        WHERE `key` IN (:keys)
        ORDER BY `key` ASC
        """
    )
    protected abstract fun getVoidRecordRows(keys: List<String>): List<CoreKeyValueEntity>
    /**
     * The CASE keeps updatedAt from moving back: a stored 2000 given 1500 stays 2000, and given
     * 2500 becomes 2500.
     */
    @Query(
        """
        UPDATE core_key_values
        SET value = :value, updatedAt = CASE WHEN updatedAt > :updatedAt THEN updatedAt ELSE :updatedAt END
        WHERE `key` = :key
        """
    )
    protected abstract fun updateVoidRecordValue(key: String, value: String, updatedAt: Long)
    /**
     * A count of 0 sends recordBackendConfirmation down the void-record path.
     */
    protected abstract fun countOrderParent(shopId: Long, orderId: Long): Int
    protected abstract fun countProcessParent(shopId: Long, processId: Long): Int
    protected abstract fun getOrderParentIds(shopId: Long, ids: List<Long>): List<Long>
    protected abstract fun getProcessParentIds(shopId: Long, ids: List<Long>): List<Long>
    protected abstract fun confirmBoundaryRow(shopId: Long, boundaryId: String): Int
    protected abstract fun releaseBoundaryTasksRow(shopId: Long, boundaryId: String, now: Long): Int
    protected abstract fun recoverExpiredLeasesRow(shopId: Long, now: Long): Int

    @Query("SELECT * FROM order_process_links WHERE deptId = :shopId AND orderId IN (:orderIds)")
    abstract fun getLinksForOrders(
        shopId: Long,
        orderIds: List<Long>
    ): List<OrderProcessOrderLinkEntity>

    /**
     * requireClosedDeskTasks compares the row count with the number of distinct ids it asked for.
     */
    @Query("SELECT * FROM desk_records WHERE deptId = :shopId AND id IN (:recordIds)")
    abstract fun getProcessDeskRecords(
        shopId: Long,
        recordIds: List<Long>
    ): List<DeskRecordEntity>

    @Query("SELECT * FROM order_process_links WHERE deptId = :shopId AND processId IN (:processIds)")
    abstract fun getLinksForProcesses(
        shopId: Long,
        processIds: List<Long>
    ): List<OrderProcessOrderLinkEntity>

    /**
     * Null when the shop has no task for this process.
     */
    @Query("SELECT * FROM order_process_upload_tasks WHERE deptId = :shopId AND processId = :processId")
    abstract fun getTask(shopId: Long, processId: Long): OrderProcessUploadTaskEntity?

    @Query("SELECT * FROM order_process_upload_tasks WHERE deptId = :shopId AND processId IN (:processIds)")
    abstract fun getTasksForProcesses(
        shopId: Long,
        processIds: List<Long>
    ): List<OrderProcessUploadTaskEntity>

    abstract fun loadProcessRestartLeases(shopId: Long): List<OrderProcessUploadTaskEntity>

    /**
     * Marks an unbounded IN_FLIGHT task acknowledged when its lease token matches and the lease
     * has run out, clearing owner and lease. A leaseUntil equal to now already counts: 1000
     * against now 1000 updates, while 1000 against now 999 does not.
     */
    @Query(
        """
        UPDATE order_process_upload_tasks
        SET state = 'ACKNOWLEDGED', ownerSn = NULL,
            leaseToken = NULL, leaseUntil = NULL,
            acknowledgedAtMillis = :now
        WHERE deptId = :shopId AND processId = :processId
          AND transport = 'PROCESS' AND boundaryId IS NULL
          AND state = 'IN_FLIGHT' AND leaseToken = :leaseToken
          AND leaseUntil <= :now
        """
    )
    abstract fun recoverEndedProcessLease(
        shopId: Long,
        processId: Long,
        leaseToken: String,
        now: Long
    ): Int

    /**
     * Pages NEEDS_REVIEW tasks without a boundary by processId. Pass the last id of the previous
     * page as afterId, and a value below every id, such as 0, for the first page.
     */
    @Query(
        """
        SELECT * FROM order_process_upload_tasks
        WHERE deptId = :shopId AND processId > :afterId
          AND state = 'NEEDS_REVIEW'
          AND boundaryId IS NULL
        ORDER BY processId ASC LIMIT :limit
        """
    )
    abstract fun loadLegacyDisplayTextTasks(
        shopId: Long,
        afterId: Long,
        limit: Int
    ): List<OrderProcessUploadTaskEntity>

    abstract fun restoreLegacyDisplayTextTask(
        shopId: Long,
        processId: Long,
        ownerSn: String,
        lastError: String,
        payload: String,
        digest: String,
        now: Long
    ): Int

    /**
     * Pages tasks frozen under DESK_CLOSED boundaries the same way, by processId after afterId.
     */
    @Query(
        """
        SELECT * FROM order_process_upload_tasks
        WHERE deptId = :shopId AND processId > :afterId
          AND boundaryType = 'DESK_CLOSED'
        ORDER BY processId ASC LIMIT :limit
        """
    )
    abstract fun loadClosedDeskTasks(
        shopId: Long,
        afterId: Long,
        limit: Int
    ): List<OrderProcessUploadTaskEntity>

    abstract fun getBoundariesByIds(
        shopId: Long,
        boundaryIds: List<String>
    ): List<OrderProcessUploadBoundaryEntity>

    @Query(
        """
        SELECT * FROM order_process_upload_boundaries
        WHERE deptId = :shopId AND boundaryId = :boundaryId
        """
    )
    abstract fun getBoundary(shopId: Long, boundaryId: String): OrderProcessUploadBoundaryEntity?

    @Query(
        """
        SELECT * FROM order_process_upload_boundaries
        WHERE deptId = :shopId
          AND dependenciesConfirmed = 0
          AND (
              createdAtMillis > :afterCreatedAtMillis
              OR (createdAtMillis = :afterCreatedAtMillis AND boundaryId > :afterBoundaryId)
          )
        ORDER BY createdAtMillis ASC, boundaryId ASC
        LIMIT :limit
        """
    )
    /**
     * Pages unconfirmed boundaries by (createdAtMillis, boundaryId): after (1000, B) it returns
     * (1000, C) and (1001, A) but not (1000, B). With a null afterBoundaryId the SQL comparison is
     * never true, so rows at exactly afterCreatedAtMillis are skipped.
     */
    abstract fun getWaitingBoundariesAfter(
        shopId: Long,
        afterCreatedAtMillis: Long,
        afterBoundaryId: String?,
        limit: Int
    ): List<OrderProcessUploadBoundaryEntity>

    abstract fun loadDueTasks(
        shopId: Long,
        now: Long,
        limit: Int,
        afterTime: Long,
        afterId: Long
    ): List<OrderProcessUploadTaskEntity>
}
