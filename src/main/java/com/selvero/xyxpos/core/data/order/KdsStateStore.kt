/*
 * Keeps the kitchen display state of each order root item as a versioned encoded snapshot in the
 * core key-value table, keyed by shop, order and root item. It also keeps one reverse entry per
 * split row that points back to its root. Every write goes through saveInTransaction, which needs
 * an open transaction and an unchanged shop scope, keeps only the newest version per root,
 * reroutes it to the order that owns the root locally and rebuilds the reverse entries. change
 * builds a new snapshot from a local display action, apply and mergeSnapshotInTransaction store
 * snapshots from elsewhere, and loadForOrders reads them back per order. change and apply notify
 * listeners only after their scoped transaction block has returned.
 */
package com.selvero.xyxpos.core.data.order

import android.database.sqlite.SQLiteException
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.kds.KdsNoticeAction
import com.selvero.xyxpos.core.kds.KdsNoticeItem
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.kds.KdsOrderTimeWindow
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.GenerateUtils
import java.math.BigDecimal
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.CancellationException

object KdsStateStore {
    /**
     * 未到待传菜阶段时没有成品事件；已有成品事件时保持不变，否则使用本次事件。
     */
    private fun pickupReadyEvent(previous: String, target: OrderGoodsKdsProcess, event: String): String {
        // Stage order comes from the enum ordinal, so any stage declared before WAIT_PASS clears
        // the event. After a rollback below WAIT_PASS, a later advance takes the new event id.
        if (target.ordinal < OrderGoodsKdsProcess.WAIT_PASS.ordinal) return ""
        return previous.ifBlank { event }
    }

    /**
     * The trailing colon keeps the prefix for shop 1 from matching keys of shop 12.
     */
    fun prefix(shopId: Long): String = "kds_state:$shopId:"

    /**
     * Example: shop 5, order 100, root 7 gives kds_state:5:100:7. storedFamilies compares each row
     * against this exact key and reads the root from the last segment, so both depend on this
     * format.
     */
    fun key(shopId: Long, orderId: Long, root: Long): String =
        "${prefix(shopId)}$orderId:$root"

    /**
     * Maps a row id, whether a root or a split row, to its root id. change reads it to find the
     * root, and saveInTransaction writes and prunes it.
     */
    private fun rootKey(shopId: Long, itemId: Long): String = "kds_item_root:$shopId:$itemId"

    /**
     * Returns at most one snapshot per root item of the given orders, picking the newest stored
     * copy and routing it to the order that owns the root now. With isolateMalformedRows false,
     * any bad row or root conflict throws. With true, the affected root is reported through
     * onMalformedRoot, logged and left out, and the other roots still load.
     */
    fun loadForOrders(
        database: CoreRoomDatabase,
        shopId: Long,
        orderIds: Collection<Long>,
        isolateMalformedRows: Boolean = false,
        onMalformedRoot: (Long) -> Unit = {},
    ): List<KdsStateSnapshot> {
        if (orderIds.isEmpty()) return emptyList()
        // Repeated ids are dropped so no order is queried twice.
        val orderIds = orderIds.distinct()
        // Maps root item id to a pair of owning order id and whether it is a package root.
        // Insertion order decides the order of the output.
        val collected = linkedMapOf<Long, Pair<Long, Boolean>>()
        // Orders are queried 800 per DAO call, and only rows whose deptId equals shopId are kept.
        orderIds.chunked(800)
            .flatMap { database.orderGoodsItemDao().getByOrderIds(it) }
            .filter { it.deptId == shopId }
            .forEach { row ->
                val rootItemId = requireNotNull(row.id)
                collected[rootItemId] = requireNotNull(row.orderId) to false
            }
        orderIds.chunked(800)
            .flatMap { database.orderPackageItemDao().getByOrderIds(it) }
            .filter { it.deptId == shopId }
            .forEach { row ->
                val rootItemId = requireNotNull(row.id)
                // An id that is both a goods root and a package root is ambiguous. In isolating
                // mode the goods entry is removed as well, so neither side is loaded.
                if (isolateMalformedRows && rootItemId in collected) {
                    onMalformedRoot(rootItemId)
                    CoreLogger.e(
                        "KdsStateStore",
                        "厨房普通菜和套餐根ID冲突 shopId=$shopId rootId=$rootItemId row=$row",
                    )
                    collected.remove(rootItemId)
                    return@forEach
                }
                // In strict mode the same conflict aborts the whole load.
                require(rootItemId !in collected) {
                    "厨房普通菜和套餐根ID冲突"
                }
                collected[rootItemId] = requireNotNull(row.orderId) to true
            }
        val familyByRoot = collected.toMap()
        // Roots with a row that failed to decode. They are skipped below rather than projected
        // from the copies that did decode.
        val unreadableRoots = LinkedHashSet<Long>()
        // Decoded rows are grouped by the rootItemId inside the snapshot, not by the key.
        val familiesByRoot = storedFamilies(
            db = database,
            shopId = shopId,
            roots = familyByRoot.keys,
            isolateMalformedRows = isolateMalformedRows,
            onMalformedRoot = {
                unreadableRoots += it
                onMalformedRoot(it)
            },
        ).groupBy { it.second.rootItemId }
        if (!isolateMalformedRows) {
            // Strict mode: a failing projection, such as a package flag mismatch, propagates to
            // the caller.
            return familyByRoot.mapNotNull { (rootId, owner) ->
                loadForOrdersProject(familiesByRoot, rootId, owner)
            }
        }
        // Each root is projected on its own, so a conflicting family is reported and dropped
        // without failing the others. Cancellation is rethrown instead of logged.
        return familyByRoot.mapNotNull { (rootId, owner) ->
            try {
                if (rootId in unreadableRoots) {
                    null
                } else {
                    loadForOrdersProject(familiesByRoot, rootId, owner)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                onMalformedRoot(rootId)
                logSyncFailure(
                    "KdsStateStore",
                    "厨房根菜品无法投影 shopId=$shopId rootId=$rootId orderId=${owner.first}",
                    familiesByRoot[rootId].orEmpty().joinToString("\n") { it.first.value },
                    error,
                )
                null
            }
        }
    }

    /**
     * Returns null when nothing is stored for the root. Otherwise the newest copy must have the
     * same package flag as the root table the root was found in, and it is rebound to that root's
     * order.
     */
    private fun loadForOrdersProject(
        familiesByRoot: Map<Long, List<Pair<CoreKeyValueEntity, KdsStateSnapshot>>>,
        rootId: Long,
        owner: Pair<Long, Boolean>,
    ): KdsStateSnapshot? {
        val families = familiesByRoot[rootId].orEmpty()
        // latest throws when two copies share an event id but differ.
        val fact = families.map { it.second }.latest() ?: return null
        require(fact.packageItem == owner.second) { "厨房根菜品类型不一致" }
        return fact.routedTo(owner.first)
    }

    /**
     * Re-saves every loadable snapshot of the given orders, so each one ends up under the key of
     * the order that owns its root and stale keys are removed. A snapshot that is already stored
     * exactly this way causes no write. Failures of single roots are logged, except SQLite errors
     * and cancellation, which escape.
     */
    fun rebindForOrdersInTransaction(db: CoreRoomDatabase, token: ShopDataScopeToken, orderIds: Collection<Long>) {
        ShopDataScope.requireUnchanged(token)
        check(db.inTransaction())
        loadForOrders(
            database = db,
            shopId = token.shopId,
            orderIds = orderIds,
            isolateMalformedRows = true,
        ).forEach { fact ->
            try {
                saveInTransaction(db, fact, token)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logKitchenFailure(token, fact, error)
            }
        }
        // Checked again after the writes, so a scope change during the loop reaches the caller as
        // an error.
        ShopDataScope.requireUnchanged(token)
    }

    /**
     * Loads the shop's stored rows for the given roots, 900 roots per DAO call, and decodes each
     * one. A row counts only when its decoded shop and root match and its key equals the key
     * rebuilt from its own content, so a row filed under another order or root is malformed. One
     * root can have several rows, one per order id, and callers pick the newest with latest.
     */
    private fun storedFamilies(
        db: CoreRoomDatabase,
        shopId: Long,
        roots: Collection<Long>,
        isolateMalformedRows: Boolean = false,
        onMalformedRoot: (Long) -> Unit = {},
    ): List<Pair<CoreKeyValueEntity, KdsStateSnapshot>> {
        if (roots.isEmpty()) return emptyList()
        val roots = roots.toSet()
        val stored = roots.chunked(900)
            .flatMap { rootBatch ->
                db.coreKeyValueDao().getByKeyPrefixAndSecondLongSegment(
                    prefix(shopId),
                    rootBatch,
                )
            }
        fun decode(row: CoreKeyValueEntity): Pair<CoreKeyValueEntity, KdsStateSnapshot> {
            val fact = KdsStateSnapshot.decodeState(row.value)
            require(
                fact.shopId == shopId &&
                    fact.rootItemId in roots &&
                    row.key == key(shopId, fact.orderId, fact.rootItemId),
            )
            return row to fact
        }
        // Strict mode: the first bad row throws.
        if (!isolateMalformedRows) return stored.map(::decode)
        return stored.mapNotNull { row ->
            try {
                decode(row)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The value could not be decoded, so the root is parsed from the last key segment.
                // A non-numeric tail is logged without reporting a root.
                row.key.substringAfterLast(':').toLongOrNull()?.let(onMalformedRoot)
                logSyncFailure("KdsStateStore", "跳过无效厨房记录 shopId=$shopId key=${row.key}", row.value, error)
                null
            }
        }
    }

    /**
     * 同一事件身份的所有副本必须是同一事实，再按版本选出最新事实。
     */
    private fun Iterable<KdsStateSnapshot>.latest(): KdsStateSnapshot? {
        val facts = this.toList()
        facts.groupBy { it.eventId }.values.forEach { sameEvent ->
            val reference = sameEvent.firstOrNull() ?: return@forEach
            require(sameEvent.all { it.sameFact(reference) }) {
                "相同厨房事件身份携带不同事实"
            }
        }
        // Empty input gives null. Otherwise the copy ranked highest by compareVersion wins, after
        // every group of copies with the same event id has proved to be the same fact.
        return facts.maxWithOrNull { a, b -> a.compareVersion(b) }
    }

/**
 * 根据本机厨房显示提交一次前进或撤回。
 */
fun change(
    db: CoreRoomDatabase,
    input: KdsMutationInput,
    token: ShopDataScopeToken,
): KdsDishAdvanceResult {
    // A persist handler and a non-blank local serial number are required before any work starts.
    val persist = requireNotNull(KdsStateSync.persist) { "厨房状态发送责任尚未装配" }
    val localSn = requireNotNull(com.selvero.xyxpos.core.data.order.OrderSyncBridge.localSnProvider?.invoke()?.takeIf { it.isNotBlank() })
    var accepted: KdsStateSnapshot? = null
    var createdOrderId: Long? = null
    val startedAt = System.nanoTime()
    // Every step from reading the root to persisting the new snapshot runs in one shop-scoped
    // transaction, so the stage check, the split id check and the save all see the same data.
    // accepted and createdOrderId carry the results out of the block.
    ShopScopedDatabaseTransaction.run(db, token, {}) {
        // 分份行通过 rootKey 映射回根菜品；没有映射时该行本身就是根菜品。
        val rootItemId = db.coreKeyValueDao()
            .getByKey(rootKey(token.shopId, input.itemId))
            ?.value?.toLong()
            ?: input.itemId
        // input.packageItem decides which root table is read. The root must exist in this shop, or
        // the call throws.
        val goods = if (input.packageItem) {
            null
        } else {
            requireNotNull(db.orderGoodsItemDao().getById(rootItemId, token.shopId))
        }
        val packageRoot = if (input.packageItem) {
            requireNotNull(db.orderPackageItemDao().getById(rootItemId, token.shopId))
        } else {
            null
        }
        val orderId = requireNotNull(goods?.orderId ?: packageRoot?.orderId)
        val order = requireNotNull(db.orderInfoDao().getByIdForShop(orderId, token.shopId))
        // Closed orders reject any stage change. saveInTransaction and selectCurrentNotice use the
        // same status set.
        if (order.orderStatus in setOf("RETURN", "CANCEL", "REFUSE", "VOID")) error("KDS_ORDER_CLOSED")
        // An order that is not settled is rejected only when the readiness policy requires
        // checkout before KDS.
        if (order.orderStatus != OrderLifecycleStatus.SETTLE.storageValue &&
            KdsOrderReadinessPolicy.requiresCheckoutBeforeKds(order)
        ) {
            error("KDS_ORDER_NOT_SETTLED")
        }
        val batchId = goods?.detailId ?: packageRoot?.detailId
        // KDS 只处理已审批批次的菜品。
        val batch = batchId?.let { db.orderInfoDetailDao().getById(it, token.shopId) }
        require(KdsOrderReadinessPolicy.isApprovedBatch(batch, orderId, token.shopId))
        // Stored state of this root, routed to its current order. It is null when nothing has been
        // stored yet.
        val existing = storedFamilies(db, token.shopId, listOf(rootItemId))
            .map { it.second }
            .latest()
            ?.routedTo(orderId)
        val updateTime = CoreTimeManager.currentStorageDateTime()
        val recordedGoods = goods?.let {
            KdsStateProjection.goods(
                listOf(it),
                listOfNotNull(existing),
            )
        }.orEmpty()
        val recordedPackages = packageRoot?.let {
            KdsStateProjection.packages(
                listOf(it),
                listOfNotNull(existing),
            )
        }.orEmpty()
        // input.itemId may be the root or a split row, and it must appear among the projected
        // rows.
        val recordedItem = recordedGoods.firstOrNull { it.id == input.itemId }
        val recordedPackage = recordedPackages.firstOrNull { it.id == input.itemId }
        require(recordedItem != null || recordedPackage != null) { "KDS_ITEM_MISSING" }
        // An action based on a stale view of the stage fails with KDS_STAGE_CHANGED.
        val expected = OrderGoodsKdsProcess.fromStorageValue(recordedItem?.kdsProcess ?: recordedPackage?.kdsProcess)
        require(expected == input.sourceProcess) { "KDS_STAGE_CHANGED" }
        // 称重菜只能整份操作。
        val currentQuantity = if (recordedItem != null) {
            if (recordedItem.weightDishes == true) {
                // Example: a weighed dish of 0.35 counts as 1 operable unit, and a quantity of 0
                // or null counts as 0.
                if ((recordedItem.quantity ?: BigDecimal.ZERO).signum() > 0) 1 else 0
            } else {
                recordedItem.operationCount
            }
        } else {
            recordedPackage?.quantity ?: 0
        }
        // Example: with 3 operable units, input.quantity may be 1 to 3. Zero units, or an input of
        // 0 or 4, fails.
        require(currentQuantity > 0 && input.quantity in 1..currentQuantity) { "KDS_QUANTITY_CHANGED" }
        // The previous or next stage comes from LocalTableOrderRepository. If it returns the same
        // stage, the call fails with KDS_STAGE_UNCHANGED.
        val nextProcess = if (input.rollback) {
            LocalTableOrderRepository().resolvePreviousKdsProcess(expected)
        } else {
            LocalTableOrderRepository().resolveNextKdsProcess(expected)
        }
        require(nextProcess != expected) { "KDS_STAGE_UNCHANGED" }
        // One id names both the snapshot event and its notice.
        val eventId = UUID.randomUUID().toString()
        // Completion events and pickup times already stored per row are carried into the new rows
        // instead of being reset.
        val existingByRow = existing?.rows.orEmpty().associate { it.itemId to it.completedEventId }
        val existingPickupByRow = existing?.rows.orEmpty().associate { it.itemId to it.pickupReadyAt }
        // When nothing is stored yet and the item already sits at WAIT_PASS, rows take an event id
        // and a ready time derived from the batch.
        val initialPickupEvent = if (existing == null && expected == OrderGoodsKdsProcess.WAIT_PASS) {
            KdsInitialPassReadiness.eventId(requireNotNull(batchId))
        } else {
            ""
        }
        val initialPickupReadyAt = if (initialPickupEvent.isNotBlank()) {
            KdsInitialPassReadiness.readyAt(requireNotNull(batch))
        } else {
            ""
        }
        // Goods rows keep their decimal quantity, while package rows turn their integer count into
        // a BigDecimal.
        val rows = recordedGoods.map { row ->
            val rowId = requireNotNull(row.id)
            KdsStateRow(
                itemId = rowId,
                quantity = requireNotNull(row.quantity),
                process = OrderGoodsKdsProcess.fromStorageValue(row.kdsProcess).storageValue,
                changedAt = row.updateTime ?: updateTime,
                operatorName = row.updateBy,
                completedEventId = existingByRow[rowId] ?: initialPickupEvent,
                pickupReadyAt = existingPickupByRow[rowId] ?: initialPickupReadyAt,
            )
        } + recordedPackages.map { row ->
            val rowId = requireNotNull(row.id)
            KdsStateRow(
                itemId = rowId,
                quantity = BigDecimal(requireNotNull(row.quantity)),
                process = OrderGoodsKdsProcess.fromStorageValue(row.kdsProcess).storageValue,
                changedAt = row.updateTime ?: updateTime,
                operatorName = row.updateBy,
                completedEventId = existingByRow[rowId] ?: initialPickupEvent,
                pickupReadyAt = existingPickupByRow[rowId] ?: initialPickupReadyAt,
            )
        }
        // Exactly one row must carry the target id, or single throws.
        val targetRow = rows.single { it.itemId == input.itemId }
        // Weighed dishes always move their whole quantity, and other items move input.quantity
        // units.
        val operation = if (goods?.weightDishes == true) targetRow.quantity else BigDecimal(input.quantity)
        // The operator name is recorded only when the current login session belongs to this shop.
        // Otherwise it is null.
        val identity = PosStaffSession.peekCurrentLoginSession()
            ?.takeIf { it.shopId == token.shopId }
            ?.staffName
        // Moving the full quantity updates the row in place. compareTo is used so that 2 and 2.00
        // count as equal.
        val updatedRows = if (operation.compareTo(targetRow.quantity) == 0) {
            rows.map {
                if (it.itemId == input.itemId) it.copy(
                    process = nextProcess.storageValue,
                    changedAt = updateTime,
                    operatorName = identity,
                    completedEventId = pickupReadyEvent(it.completedEventId, nextProcess, eventId),
                    pickupReadyAt = if (nextProcess.ordinal < OrderGoodsKdsProcess.WAIT_PASS.ordinal) {
                        // 未到待传菜阶段时不保留取餐时间。
                        ""
                    } else {
                        // 沿用已有取餐时间，没有时使用本次时间。
                        it.pickupReadyAt.ifBlank { updateTime }
                    },
                )
                else it
            }
        } else {
            // 部分数量前进时拆出新行，原行保留剩余数量。
            require(goods?.weightDishes != true)
            // The split row takes a fresh id built from the local serial number. That id must not
            // already exist as a goods or package item in this shop.
            val newId = GenerateUtils.generateOrderId(localSn)
            require(
                db.orderGoodsItemDao().getById(newId, token.shopId) == null &&
                    db.orderPackageItemDao().getById(newId, token.shopId) == null,
            )
            createdOrderId = newId
            // Example: a row of 3 moving 1 keeps 2 at the old stage and adds a row of 1 at
            // nextProcess. The new row keeps the original's completion event and pickup time when
            // nextProcess is at or past WAIT_PASS.
            rows.map {
                if (it.itemId == input.itemId) it.copy(quantity = targetRow.quantity.subtract(operation), changedAt = updateTime)
                else it
            } + targetRow.copy(
                itemId = newId,
                quantity = operation,
                process = nextProcess.storageValue,
                changedAt = updateTime,
                operatorName = identity,
                completedEventId = pickupReadyEvent(targetRow.completedEventId, nextProcess, eventId),
                pickupReadyAt = if (nextProcess.ordinal < OrderGoodsKdsProcess.WAIT_PASS.ordinal) {
                    ""
                } else {
                    targetRow.pickupReadyAt.ifBlank { updateTime }
                },
            )
        }
        // The new snapshot is the stored version plus one, and the check stops that from
        // overflowing.
        val version = (existing?.version ?: 0L).also { check(it < Long.MAX_VALUE) }
        val deskId = order.deskId ?: order.deskRecordId?.let { db.deskRecordDao().getById(it, token.shopId)?.deskId }
        // The display name falls back from the desk name to takeNo, then to orderSn, and finally
        // to --.
        val tableName = deskId?.let { db.deskInfoDao().getById(it, token.shopId)?.name }.orEmpty().ifBlank { order.takeNo.orEmpty() }.ifBlank { order.orderSn.orEmpty() }.ifBlank { "--" }
        val currentPackage = recordedPackage?.quantity ?: 0
        val itemQuantity = recordedItem?.quantity ?: currentPackage.toBigDecimal()
        val noticeItemId = createdOrderId ?: input.itemId
        val noticeBatchId = requireNotNull(batchId)
        val itemName = recordedItem?.name ?: recordedPackage?.name.orEmpty()
        // A split reports only the moved amount, while an in-place move reports the item's full
        // recorded quantity.
        val noticeQuantity = if (createdOrderId != null) {
            operation
        } else {
            itemQuantity
        }
        val noticeItem = KdsNoticeItem(
            noticeItemId,
            noticeBatchId,
            itemName,
            noticeQuantity,
            nextProcess,
            recordedItem?.stallId,
            KdsOrderTimeWindow.resolveBatchMillis(batch?.createTime, batch?.lotTime),
            if (input.packageItem) KdsOrderNoticeProducer.parseChildren(recordedPackage?.items) else emptyList(),
        )
        // The snapshot is saved and then handed to persist inside the same block. requireNotNull
        // fails the call when the save reports no newer state.
        accepted = KdsStateSnapshot(
            token.shopId,
            orderId,
            rootItemId,
            input.packageItem,
            version + 1L,
            localSn,
            eventId,
            updatedRows,
            KdsStateTransition(createdOrderId ?: input.itemId, expected, nextProcess, input.rollback),
            KdsNotice(
                eventId = eventId,
                shopId = token.shopId,
                orderId = orderId,
                action = if (input.rollback) KdsNoticeAction.ROLLBACK else KdsNoticeAction.ADVANCE,
                tableName = tableName,
                items = listOf(noticeItem),
                fromProcess = expected,
                operationId = input.operationId,
            ),
        ).let { facts ->
            requireNotNull(saveInTransaction(db, facts, token))
        }.also { fact ->
            persist(db, fact, token)
        }
        ShopDataScope.requireUnchanged(token)
    }
    val fact = requireNotNull(accepted)
    // Notifications run only after the transaction block has returned.
    OrderSyncBridge.notifyRemoteOrderImported(fact.orderId, token.shopId)
    notifyAccepted(fact, token)
    CoreLogger.i("KdsLocalState", "本机厨房状态已提交 elapsedMs=${(System.nanoTime() - startedAt)/1_000_000.0} fact=${fact.encode()}")
    // createdOrderId is the split row id, or null for an in-place move.
    return KdsDishAdvanceResult(true, createdOrderId)
}

    /**
     * Stores a snapshot received from elsewhere in its own scoped transaction. Only when it became
     * the newest state is its notice trimmed to current local quantities and listeners notified. A
     * snapshot that is not newer notifies nobody, although stored copies may still be rewritten.
     */
    fun apply(db: CoreRoomDatabase, snapshot: KdsStateSnapshot, token: ShopDataScopeToken) {
        var stored: KdsStateSnapshot = snapshot
        val changed = ShopScopedDatabaseTransaction.run(db, token, {}) {
            val saved = saveInTransaction(db, snapshot, token)
            if (saved != null) {
                stored = saved.copy(notice = selectCurrentNotice(db, saved, token))
            }
            saved != null
        }
        if (changed) {
            OrderSyncBridge.notifyRemoteOrderImported(stored.orderId, token.shopId)
            notifyAccepted(stored, token)
        }
    }

    /**
     * 按本机当前厨房行数量裁剪提醒；订单已关闭或没有剩余菜品时不再提醒。
     */
    private fun selectCurrentNotice(
        db: CoreRoomDatabase,
        fact: KdsStateSnapshot,
        token: ShopDataScopeToken,
    ): KdsNotice? {
        val notice = fact.notice ?: return null
        val order = db.orderInfoDao().getByIdForShop(fact.orderId, token.shopId) ?: return null
        if (order.orderStatus in setOf("RETURN", "CANCEL", "REFUSE", "VOID")) return null
        // The root item must still exist locally, or this throws inside apply's transaction.
        val quantity = requireNotNull(
            if (fact.packageItem) {
                db.orderPackageItemDao().getById(fact.rootItemId, token.shopId)?.quantity?.toBigDecimal()
            } else {
                db.orderGoodsItemDao().getById(fact.rootItemId, token.shopId)?.quantity
            },
        )
        // Projected rows of this fact at the root's current quantity, looked up by row id.
        val current = KdsStateProjection.rows(fact, quantity).associateBy { it.itemId }
        val items = notice.items.mapNotNull { item ->
            val currentQuantity = current[item.itemId]?.quantity ?: return@mapNotNull null
            // Example: a notice item of 3 whose row now holds 2 becomes 2. An item whose row is no
            // longer projected is dropped.
            val remaining = item.quantity.min(currentQuantity)
            item.copy(quantity = remaining)
        }
        return notice.copy(items = items).takeIf { it.items.isNotEmpty() }
    }

    /**
     * The fact is already stored at this point, so a listener failure is only logged. An unset
     * onAccepted does nothing.
     */
    private fun notifyAccepted(fact: KdsStateSnapshot, token: ShopDataScopeToken) {
        try {
            KdsStateSync.onAccepted?.invoke(fact, token)
        } catch (error: Exception) {
            CoreLogger.e("KdsNotice", "厨房事实已提交，实时提醒排队失败 fact=${fact.encode()}", error)
        }
    }

    /**
     * Merges snapshots that arrive with an order into the caller's open transaction. Each one must
     * belong to this order and shop and be valid, and one whose root item is not stored locally is
     * skipped. Returns true when at least one save produced a newer stored state. Other failures
     * are logged per item, but SQLite errors escape to the caller's transaction.
     */
    fun mergeSnapshotInTransaction(
        db: CoreRoomDatabase,
        orderId: Long,
        incoming: List<KdsStateSnapshot>,
        token: ShopDataScopeToken,
    ): Boolean {
        ShopDataScope.requireUnchanged(token)
        check(db.inTransaction()) { "厨房快照必须与原订单处于同一事务" }
        var changed = false
        incoming.forEach { item ->
            try {
                require(item.orderId == orderId && item.shopId == token.shopId)
                item.requireValid()
                // 本机没有对应根菜品时跳过这条厨房事实。
                val orderItemId = if (item.packageItem) {
                    db.orderPackageItemDao().getById(item.rootItemId, token.shopId)?.orderId
                } else {
                    db.orderGoodsItemDao().getById(item.rootItemId, token.shopId)?.orderId
                }
                if (orderItemId != null && saveInTransaction(db, item, token) != null) changed = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logKitchenFailure(token, item, error)
            }
        }
        ShopDataScope.requireUnchanged(token)
        return changed
    }

    /**
     * 记录单条厨房事实的失败。
     *
     * SQLite 异常继续抛出，交由外层事务处理。
     */
    private fun logKitchenFailure(
        token: ShopDataScopeToken,
        fact: KdsStateSnapshot,
        error: Exception,
    ) {
        if (error is SQLiteException) throw error
        // A scope change also escapes here through requireUnchanged instead of being logged as a
        // kitchen failure.
        ShopDataScope.requireUnchanged(token)
        logSyncFailure(
            "KdsStateStore",
            "厨房事实未更新 token=$token orderId=${fact.orderId} rootId=${fact.rootItemId}",
            JSON.toJSONString(fact),
            error,
        )
    }

    /**
     * Writes one snapshot for its root and returns it only when it became the newest state. The
     * snapshot is rerouted to the order that owns the root locally. Without a local root it keeps
     * its own order, but is accepted only if that order is closed. The winner is written under its
     * key, copies under other keys are deleted and the row-to-root index is rebuilt.
     */
    private fun saveInTransaction(
        db: CoreRoomDatabase,
        snapshot: KdsStateSnapshot,
        token: ShopDataScopeToken,
    ): KdsStateSnapshot? {
        snapshot.requireValid()
        require(snapshot.shopId == token.shopId)
        ShopDataScope.requireUnchanged(token)
        check(db.inTransaction())
        val dao = db.coreKeyValueDao()
        val stored = storedFamilies(db, token.shopId, listOf(snapshot.rootItemId))
        val current = stored.map { it.second }.latest()
        require(current == null || current.packageItem == snapshot.packageItem) {
            "厨房根菜品类型不一致"
        }
        val goods = if (snapshot.packageItem) {
            null
        } else {
            db.orderGoodsItemDao().getById(snapshot.rootItemId, token.shopId)
        }
        val packageRoot = if (snapshot.packageItem) {
            db.orderPackageItemDao().getById(snapshot.rootItemId, token.shopId)
        } else {
            null
        }
        val truthOrderId = goods?.orderId ?: packageRoot?.orderId
        // 以本机根菜品所属订单为准重定向事实；本机没有根菜品时沿用事实中的订单。
        val candidate = snapshot.routedTo(truthOrderId ?: snapshot.orderId)
        // The parent order must already be stored here, or the save fails.
        val order = requireNotNull(db.orderInfoDao().getByIdForShop(candidate.orderId, token.shopId)) {
            "厨房状态父订单尚未到达"
        }
        val closedFamily = truthOrderId == null &&
            order.orderStatus in setOf("RETURN", "CANCEL", "REFUSE", "VOID")
        require(truthOrderId == candidate.orderId || closedFamily) { "厨房状态菜品与父订单不符" }
        // Quantity must be present and not negative, except for a closed order with no local root.
        val truthQuantity = goods?.quantity ?: packageRoot?.quantity?.toBigDecimal()
        require(closedFamily || truthQuantity != null && truthQuantity.signum() >= 0) {
            "厨房原始菜品缺少有效数量"
        }
        val existing = current
        // The same event id with different content is a conflict, and it throws rather than
        // picking one copy.
        if (existing != null && existing.eventId == candidate.eventId) {
            require(existing.sameFact(candidate)) { "相同厨房事件身份携带不同事实" }
        }
        // On a tie or an older version the stored state is kept, routed to the current order.
        val resolved = existing == null || candidate.compareVersion(existing) > 0
        val final = if (resolved) candidate else requireNotNull(existing).routedTo(candidate.orderId)
        // A row id already mapped to another root blocks the write.
        val owners = dao.getByKeys(final.rows.map { rootKey(token.shopId, it.itemId) })
        owners.forEach { owner -> require(owner.value.toLong() == snapshot.rootItemId) { "厨房分份行已经属于其它菜品" } }
        val key = key(token.shopId, final.orderId, final.rootItemId)
        val encoded = final.encodeState()
        val staleKeys = stored.map { it.first.key }.filterNot { it == key }
        val currentRecord = stored.singleOrNull { it.first.key == key }
        // Nothing is written when the record under this key already holds the same encoding and no
        // other copies exist, for example when a stored snapshot is saved again.
        if (currentRecord?.first?.value == encoded && staleKeys.isEmpty()) return null
        dao.insertOrReplace(CoreKeyValueEntity(key, encoded))
        if (staleKeys.isNotEmpty()) dao.deleteByKeys(staleKeys)
        // Index entries for rows that were in stored copies but are missing from the winner are
        // deleted, but only where they still point at this root.
        val currentRows = final.rows.mapTo(HashSet()) { it.itemId }
        stored.flatMap { it.second.rows }
            .asSequence()
            .filter { it.itemId !in currentRows }
            .distinctBy { it.itemId }
            .forEach { row -> dao.deleteByKeyAndValue(rootKey(token.shopId, row.itemId), snapshot.rootItemId.toString()) }
        // Every row of the winner is mapped back to this root, replacing earlier entries.
        dao.insertOrReplaceAll(final.rows.map { row ->
            CoreKeyValueEntity(rootKey(token.shopId, row.itemId), snapshot.rootItemId.toString())
        })
        // A snapshot that is not newer may still have caused the rewrites above, but it reports
        // null, so callers send no notification.
        return final.takeIf { resolved }
    }
}
