/*
 * Records each order process together with its order links and a pending upload task, then groups
 * pending tasks into upload boundaries that pin the revisions of the orders involved. recordLocal
 * builds its rows through prepareLocal. A task starts as LOCAL, or as NEEDS_REVIEW when no payload
 * can be built. prepareBoundary and freezeBoundary move LOCAL tasks that have no boundary into
 * WAITING_DEPENDENCY, with one boundary per trigger and owner. exportForOrders and mergeImported
 * carry these rows to and from per-order snapshots. Reads go through a memory cache keyed by shop,
 * order and revision, which mergeImported clears.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.security.MessageDigest

object OrderProcessStore {
    /**
     * Writes the process, its links and its task inside the caller's open transaction, all under
     * the shop resolved from the process's deptId.
     */
    internal fun recordLocal(database: CoreRoomDatabase, process: OrderProcessEntity, ownerSn: String, relatedOrderIds: Collection<Long> = emptyList()) {
        val shopId = ShopDataScope.resolveIncomingShopId(process.deptId)
        check(database.inTransaction()) { "流程必须与业务事实在同一事务记录" }
        require(process.orderId != null || process.recordId != null) { "流程缺少真实订单或开桌归属" }
        // A desk record id must resolve to an existing record of the same shop. A bare order id is
        // not looked up here.
        process.recordId?.let { recordId -> requireNotNull(database.deskRecordDao().getById(recordId, shopId)) { "流程开桌记录不存在或不属于当前店铺" } }
        // prepareLocal does not touch the database, so a payload that cannot be built leaves a
        // NEEDS_REVIEW task instead of aborting the insert.
        val persistence = prepareLocal(process, ownerSn, relatedOrderIds)
        database.orderProcessDao().insert(process)
        database.orderProcessPersistenceDao().apply {
            insertLinks(persistence.links)
            recordLocalTask(persistence.task)
        }
    }

    /**
     * Builds the link rows and the upload task for one process without writing anything, so
     * callers can collect rows before they are stored.
     */
    internal fun prepareLocal(process: OrderProcessEntity, ownerSn: String, relatedOrderIds: Collection<Long> = emptyList()): OrderPreparedProcessPersistence {
        val shopId = ShopDataScope.resolveIncomingShopId(process.deptId)
        require(process.orderId != null || process.recordId != null)
        // Related ids and the owning order id are deduplicated, and each link is typed by
        // comparing it with process.orderId. For example, related [5, 7] with orderId 7 gives 5
        // RELATED and 7 OWNER. With a null orderId, every link is RELATED.
        val links = (relatedOrderIds + listOfNotNull(process.orderId)).distinct().map { orderId ->
            OrderProcessOrderLinkEntity(
                deptId = shopId,
                processId = process.id,
                orderId = orderId,
                relationType = if (orderId == process.orderId) "OWNER" else "RELATED",
            )
        }
        var lastError: String? = null
        // A blank owner, or an IllegalArgumentException during serialisation, leaves the payload
        // null and stores the reason in lastError. Any other exception propagates to the caller.
        val payload = if (ownerSn.isBlank()) {
            lastError = "流程缺少实际发送责任设备"
            null
        } else {
            try {
                JSON.toJSONString(process.toOrderProcessUploadRequest(shopId))
            } catch (e: IllegalArgumentException) {
                lastError = e.message
                null
            }
        }
        val now = System.currentTimeMillis()
        // The digest is taken from the exact payload string. A blank owner is stored as null.
        val task = OrderProcessUploadTaskEntity(
            deptId = shopId,
            processId = process.id,
            orderId = process.orderId,
            recordId = process.recordId,
            ownerSn = ownerSn.takeIf { it.isNotBlank() },
            transport = "PROCESS",
            state = if (payload == null) "NEEDS_REVIEW" else "LOCAL",
            requestPayload = payload,
            requestDigest = payload?.let(::digest),
            createdAtMillis = now,
            updatedAtMillis = now,
            lastError = lastError,
        )
        return OrderPreparedProcessPersistence(links, task)
    }

    /**
     * Does the same grouping as freezeBoundary, but stages boundaries and task updates into rows
     * instead of writing them. It also considers tasks and order states that are not yet stored.
     * It does not check for a transaction.
     */
    internal fun prepareBoundary(database: CoreRoomDatabase, rows: PreparedMutationRows, input: PreparedProcessBoundary, shopId: Long, nextOrders: List<OrderInfoEntity>, newTasks: List<OrderProcessUploadTaskEntity>) {
        ShopDataScope.requireUnchanged(shopId)
        val persistence = database.orderProcessPersistenceDao()
        val orderIds = input.orderIds.distinct().sorted()
        require(orderIds.isNotEmpty() && orderIds.all { it > 0L })
        val processes = orderIds.chunked(300).flatMap {
            database.orderProcessDao().getByOrderIds(it, shopId)
        }
        val existingTasks = processes.map { it.id }.chunked(300).flatMap { persistence.getTasksForProcesses(shopId, it) }
        // When a stored task and a new task share a processId, the stored one is kept because it
        // comes first.
        val candidateTasks = (existingTasks + newTasks).distinctBy { it.processId }
        val unboundedTasks = candidateTasks.filter { it.state == "LOCAL" && it.boundaryId == null }
        // Orders of the pending tasks are added so the boundary's revision map also covers orders
        // reached only through those tasks.
        val allIds = (orderIds + unboundedTasks.mapNotNull { it.orderId }).distinct().sorted()
        val knownOrdersById = allIds.chunked(300).flatMap { database.orderInfoDao().getByIdsForShop(it, shopId) }
            .associateBy { it.id } + nextOrders.associateBy { it.id }
        // Ids missing from the order table are looked up among void records. An id found in
        // neither place fails the requireNotNull below.
        val ordersById = knownOrdersById + loadMissingVoidOrders(database, shopId, allIds.filterNot { it in knownOrdersById })
        val revisions = allIds.associate { id ->
            val order = requireNotNull(ordersById[id]) { "流程边界缺少同店订单" }
            require(order.deptId == shopId)
            // Keys are order ids as strings and a null revision counts as 0, e.g. {"12":3,"15":0}.
            id.toString() to (order.revision ?: 0)
        }
        // Tasks are grouped by owner. A LOCAL, unbounded task with a null owner throws here.
        unboundedTasks.groupBy { requireNotNull(it.ownerSn) }.forEach { (stableOwner, tasks) ->
            val boundaryId = "${input.type.name}:${input.triggerProcessId}:$stableOwner"
            // An existing boundary skips this owner entirely, leaving its tasks untouched.
            if (persistence.getBoundary(shopId, boundaryId) != null) return@forEach
            val boundary = OrderProcessUploadBoundaryEntity(shopId, boundaryId, input.type.name, JSON.toJSONString(revisions), JSON.toJSONString(tasks.map { it.processId }.sorted()), "${input.type.name}:${input.triggerProcessId}", stableOwner, createdAtMillis = System.currentTimeMillis())
            PreparedOrderRows.put(rows, boundary)
            tasks.forEach { task ->
                require(task.deptId == shopId && !task.requestPayload.isNullOrBlank() && !task.requestDigest.isNullOrBlank())
                PreparedOrderRows.put(rows, task.copy(boundaryId = boundaryId, boundaryType = input.type.name, state = "WAITING_DEPENDENCY", updatedAtMillis = boundary.createdAtMillis), task)
            }
        }
    }

    /**
     * Transactional variant of prepareBoundary that reads only stored tasks and orders and writes
     * through the DAO.
     */
    internal fun freezeBoundary(database: CoreRoomDatabase, type: OrderProcessUploadBoundaryType, triggerProcessId: Long, orderIds: Collection<Long>, shopId: Long) {
        check(database.inTransaction())
        ShopDataScope.requireUnchanged(shopId)
        val persistence = database.orderProcessPersistenceDao()
        val normalizedOrderIds = orderIds.distinct().sorted()
        require(normalizedOrderIds.isNotEmpty() && normalizedOrderIds.all { it > 0L })
        val processes = normalizedOrderIds.chunked(300).flatMap {
            database.orderProcessDao().getByOrderIds(it, shopId)
        }.distinctBy { it.id }
        val existingTasks = processes.map { it.id }.chunked(300)
            .flatMap { persistence.getTasksForProcesses(shopId, it) }
        val unbounded = existingTasks.filter { it.state == "LOCAL" && it.boundaryId == null }
        val allIds = (normalizedOrderIds + unbounded.mapNotNull { it.orderId }).distinct().sorted()
        // Ids are inserted in ascending order, so the revision map keeps that order.
        val revisions = linkedMapOf<String, Int>()
        val ordersById = allIds.chunked(300).flatMap {
            database.orderInfoDao().getByIdsForShop(it, shopId)
        }.associateBy { it.id }
        val ordersByIdWithVoid = ordersById + loadMissingVoidOrders(database, shopId, allIds.filterNot { it in ordersById })
        allIds.forEach { orderId ->
            val order = requireNotNull(ordersByIdWithVoid[orderId]) { "流程边界缺少同店订单" }
            revisions[orderId.toString()] = order.revision ?: 0
        }
        unbounded.groupBy { requireNotNull(it.ownerSn) }.forEach { (stableOwner, tasks) ->
            val boundaryId = "${type.name}:${triggerProcessId}:$stableOwner"
            if (persistence.getBoundary(shopId, boundaryId) != null) return@forEach
            persistence.freezeBoundary(OrderProcessUploadBoundaryEntity(shopId, boundaryId, type.name, JSON.toJSONString(revisions), JSON.toJSONString(tasks.map { it.processId }.sorted()), "${type.name}:${triggerProcessId}", stableOwner, createdAtMillis = System.currentTimeMillis()), tasks)
        }
    }

    /**
     * Reopens a task that failed on one of five known display-text messages, but only if the
     * process still shows that condition. For example, the authorizer-name message with a
     * 120-character name passes, while an 80-character name fails the require.
     */
    internal fun restoreLegacyDisplayTextTask(database: CoreRoomDatabase, task: OrderProcessUploadTaskEntity) {
        check(database.inTransaction())
        ShopDataScope.requireUnchanged(task.deptId)
        val process = requireNotNull(database.orderProcessDao().getById(task.processId, task.deptId))
        require(process.orderId == task.orderId && process.recordId == task.recordId)
        val lastError = requireNotNull(task.lastError)
        // Any other stored error throws, so only these failures can be restored.
        val lengthReconciled = when (lastError) {
            "订单流程授权人姓名过长" -> process.authorizerName?.length?.let { it > 100 } == true
            "订单流程原因内容过长" -> process.reasonText?.length?.let { it > 255 } == true
            "订单流程操作人姓名快照无效" -> process.operatorName?.length?.let { it > 100 } == true
            "订单流程原因说明过长" -> process.reasonRemark?.length?.let { it > 500 } == true
            "订单流程授权人标识、姓名和时间必须同时提供" -> (process.authorizerId ?: 0L) > 0L && process.authorizationTime != null && process.authorizerName.isNullOrBlank()
            else -> throw IllegalStateException("流水失败原因与展示文本无关")
        }
        require(lengthReconciled)
        val request = JSON.toJSONString(process.toOrderProcessUploadRequest(task.deptId))
        val stableOwner = requireNotNull(task.ownerSn)
        require(stableOwner.isNotBlank())
        val now = System.currentTimeMillis()
        // Anything other than one updated row stops here and no boundary is created.
        if (database.orderProcessPersistenceDao().restoreLegacyDisplayTextTask(task.deptId, task.processId, stableOwner, lastError, request, digest(request), now) != 1) return
        // A task with no order is restored but gets no boundary.
        val orderId = task.orderId ?: return
        val scopedOrderIds = (listOf(orderId) + database.orderProcessPersistenceDao().getLinksForProcesses(task.deptId, listOf(task.processId)).map { it.orderId }).distinct()
        val orders = database.orderInfoDao().getByIdsForShop(scopedOrderIds, task.deptId).associateBy { it.id }
        val scopedOrders = orders + loadMissingVoidOrders(database, task.deptId, scopedOrderIds.filterNot { it in orders })
        // The order status picks the boundary type. A missing order or another status returns with
        // the task restored but unbounded.
        val boundaryType = when (scopedOrders[orderId]?.orderStatus ?: return) {
            "SETTLE" -> OrderProcessUploadBoundaryType.SETTLE
            "RETURN" -> OrderProcessUploadBoundaryType.RETURN_ORDER
            "VOID", "CANCEL" -> OrderProcessUploadBoundaryType.CANCEL_ORDER
            else -> return
        }
        // Every scoped order must be present, either stored or void, otherwise requireNotNull
        // throws.
        val revisions = scopedOrderIds.associate { it.toString() to (requireNotNull(scopedOrders[it]).revision ?: 0) }
        // The task is reloaded after the restore so the frozen row carries the new payload. The
        // boundary lists only this one process.
        database.orderProcessPersistenceDao().freezeBoundary(OrderProcessUploadBoundaryEntity(task.deptId, "authorizer:${task.processId}:$stableOwner", boundaryType.name, JSON.toJSONString(revisions), "[${task.processId}]", "${boundaryType.name}:${orderId}", stableOwner, createdAtMillis = now), listOf(requireNotNull(database.orderProcessPersistenceDao().getTask(task.deptId, task.processId))))
    }

    /**
     * Builds one snapshot per requested order id from shared batches of links, tasks, boundaries
     * and acknowledgements, each fetched in chunks of 300 ids.
     */
    internal fun exportForOrders(database: CoreRoomDatabase, shopId: Long, orderIds: Collection<Long>, processes: List<OrderProcessEntity>): Map<Long, OrderProcessPersistenceSnapshot> {
        ShopDataScope.requireUnchanged(shopId)
        val persistence = database.orderProcessPersistenceDao()
        val processIds = processes.map { it.id }.distinct()
        val links = processIds.chunked(300).flatMap { persistence.getLinksForProcesses(shopId, it) }
        val tasks = processIds.chunked(300).flatMap { persistence.getTasksForProcesses(shopId, it) }
        val boundaryIds = tasks.mapNotNull { it.boundaryId }.distinct()
        val boundariesById = boundaryIds.chunked(300)
            .flatMap { persistence.getBoundariesByIds(shopId, it) }.associateBy { it.boundaryId }
        val normalizedOrderIds = orderIds.distinct()
        val ordersById = normalizedOrderIds.chunked(300)
            .flatMap { database.orderInfoDao().getByIdsForShop(it, shopId) }.associateBy { it.id }
        val acknowledgementsByOrderId = normalizedOrderIds.chunked(300)
            .flatMap { persistence.getBackendAcknowledgements(shopId, it) }.associateBy { it.orderId }
        // Every requested id gets an entry, with empty lists when nothing matches.
        return normalizedOrderIds.associateWith { orderId ->
            val orderLinks = links.filter { it.orderId == orderId }
            val linkedProcessIds = orderLinks.map { it.processId }.toSet()
            val deskRecordId = ordersById[orderId]?.deskRecordId
            // Processes without an order belong to the order through its desk record.
            val orderProcesses = processes.filter { it.orderId == orderId || it.id in linkedProcessIds || it.orderId == null && deskRecordId != null && it.recordId == deskRecordId }
            val processIdsForOrder = orderProcesses.mapTo(mutableSetOf()) { it.id }
            val orderTasks = tasks.filter { it.processId in processIdsForOrder }
            OrderProcessPersistenceSnapshot(
                links = orderLinks,
                boundaries = orderTasks.mapNotNull { it.boundaryId }.distinct().mapNotNull { boundariesById[it] },
                tasks = orderTasks,
                backendAcknowledgements = listOfNotNull(acknowledgementsByOrderId[orderId]),
            )
        }
    }

    /**
     * Stores imported processes and persistence rows in the sync transaction, then drops cached
     * lists that could now be stale.
     */
    internal fun mergeImported(database: CoreRoomDatabase, shopId: Long, processes: List<OrderProcessEntity>, persistence: OrderProcessPersistenceSnapshot) {
        check(database.inTransaction()) { "流程副本必须与同步 Inbox 同事务提交" }
        ShopDataScope.requireUnchanged(shopId)
        require(processes.all { it.deptId == shopId && it.id > 0L })
        database.orderProcessDao().insertAll(processes)
        database.orderProcessPersistenceDao().mergeImportedPersistence(shopId, persistence.links, persistence.boundaries, persistence.tasks, persistence.backendAcknowledgements)
        clearMemory()
    }

    /**
     * Saves an acknowledgement for the order revision under the token's shop, then wakes the
     * upload queue.
     */
    internal fun recordBackendConfirmation(database: CoreRoomDatabase, orderId: Long, revision: Int, expectedShopToken: ShopDataScopeToken) {
        check(database.inTransaction()) { "后台回执必须与原业务事实同事务保存" }
        ShopDataScope.requireUnchanged(expectedShopToken)
        database.orderProcessPersistenceDao().recordBackendConfirmation(OrderBackendAcknowledgementEntity(expectedShopToken.shopId, orderId, revision.toLong(), System.currentTimeMillis()))
        OrderProcessUploadQueue.wakeUp()
    }

    /**
     * The token and revision are captured first, so the cache entry is stored under the state
     * observed before the read.
     */
    internal fun loadForOrder(database: CoreRoomDatabase, orderId: Long): List<OrderProcessEntity> {
        val expectedShopToken = ShopDataScope.captureToken()
        val shopId = expectedShopToken.shopId
        val revision = OrderSyncBridge.orderRevisionState.value.toLong()
        ShopDataScope.withUnchanged(expectedShopToken) {
            OrderProcessMemoryCache.peek(database, shopId, orderId, revision)
        }?.let { return it }
        val loaded = database.runInTransaction<List<OrderProcessEntity>> {
            // An order absent from this shop yields an empty list, and that empty list is cached
            // too.
            if (database.orderInfoDao().getByIdForShop(orderId, shopId) == null) return@runInTransaction emptyList()
            database.orderProcessDao().getByOrderIds(listOf(orderId), shopId)
        }
        return ShopDataScope.withUnchanged(expectedShopToken) {
            OrderProcessMemoryCache.put(database, shopId, orderId, revision, loaded)
            loaded
        }
    }

    /**
     * Looks up void records by codec keys in chunks of 300 and returns the decoded order for each
     * id found. Ids with no record are absent from the map.
     */
    private fun loadMissingVoidOrders(database: CoreRoomDatabase, shopId: Long, ids: List<Long>): Map<Long, OrderInfoEntity> =
        OrderVoidRecordCodec.decodeAll(shopId, ids.chunked(300).flatMap { chunk ->
            database.coreKeyValueDao().getByKeys(chunk.map { OrderVoidRecordCodec.key(shopId, it) })
        }).mapValues { it.value.order }

    /**
     * Drops every cached process list.
     */
    fun clearMemory() {
        OrderProcessMemoryCache.clear()
    }

    /**
     * Lowercase hex SHA-256 of the payload's UTF-8 bytes, 64 characters long.
     */
    @OptIn(ExperimentalStdlibApi::class)
    internal fun digest(payload: String): String =
        MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()).toHexString()
}
