/*
 * Builds kitchen-display notices for one order from locally stored order, batch, item, payment and
 * KDS state rows, then records them as shop-scoped pending key-value rows before handing them to
 * the optional persist callback. capture produces the current snapshot. captureBaseline and
 * freezeBefore take a snapshot before an order mutation. publishCommand or stageBackendDifference
 * later compare that snapshot with a fresh capture through recordDifference, which emits
 * new-batch, removal and table-move notices. Pending rows are deleted only after persist succeeds,
 * so recoverPending can resend whatever is left.
 */
package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.KdsOrderReadinessPolicy
import com.selvero.xyxpos.core.data.order.KdsStateProjection
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderAggregatePaymentStatus
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.order.OrderInitialKdsProcessPolicy
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPackageGoodsSnapshotParser
import com.selvero.xyxpos.core.data.order.OrderPaymentSummaryPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.data.shop.ShopScanConfigPayModel
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.shop.resolveSelfFrontPayReceivingRule
import com.selvero.xyxpos.core.log.CoreLogger
import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * 厨房提醒生产者：按订单读取当前本地事实，生成并登记厨房提醒。
 */
object KdsOrderNoticeProducer {
    // 登记待发送提醒后的唤醒回调。
    @Volatile var onPendingCommitted: (() -> Unit)? = null
    // 提醒的持久化实现；为空时提醒留在待发送区。
    @Volatile var persist: ((CoreRoomDatabase, KdsNotice, ShopDataScopeToken) -> Unit)? = null

    /**
     * Runs the wake-up callback if one is set. Any failure other than cancellation is only logged,
     * so a failing callback never propagates to the caller.
     */
    fun requestPendingReplay() {
        try {
            onPendingCommitted?.invoke()
        } catch (error: Exception) {
            // Cancellation is rethrown so coroutine cancellation still reaches the caller instead
            // of being logged as an ordinary failure.
            if (error is CancellationException) throw error
            CoreLogger.e("KdsNotice", "厨房提醒已登记，发送唤醒失败", error)
        }
    }

    /**
     * Returns a NEW_ORDER notice whose eventId is the placeholder "capture"; callers in this
     * object copy it with their own eventId and action before persisting. Items stay empty when
     * the order is missing, is in a terminal status, or, with requireReady, is not ready.
     * Otherwise items are the approved-batch goods and package rows that still need kitchen work.
     * The scope token is checked on entry and before every return.
     */
    fun capture(
        db: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        requireReady: Boolean = true
    ): KdsNotice {
        ShopDataScope.requireUnchanged(token)
        val order = db.orderInfoDao().getByIdForShop(orderId, token.shopId)
        val details = db.orderInfoDetailDao().getByOrderId(orderId, token.shopId)
        // The desk comes from the order itself; otherwise it comes from the desk record the order
        // points to.
        val deskId = order?.deskId ?: order?.deskRecordId?.let {
            db.deskRecordDao().getById(it, token.shopId)?.deskId
        }
        // The display name falls back from a non-blank desk name to takeNo, then orderSn, then
        // "--". For example, with no desk and takeNo "A12" the name is "A12". deskId is kept only
        // when positive, so 0 becomes null.
        val notice = KdsNotice(
            eventId = "capture",
            shopId = token.shopId,
            orderId = orderId,
            action = KdsNoticeAction.NEW_ORDER,
            tableName = deskId?.let { db.deskInfoDao().getById(it, token.shopId) }?.name
                ?.ifBlank { null } ?: order?.takeNo?.ifBlank { null } ?: order?.orderSn?.ifBlank { null } ?: "--",
            items = emptyList(),
            deskId = deskId?.takeIf { it > 0L }
        )
        // Missing or cancelled, returned, refused and voided orders yield the empty-item notice,
        // so a baseline taken then has no items.
        if (order == null || order.orderStatus in setOf("CANCEL", "RETURN", "REFUSE", "VOID")) {
            ShopDataScope.requireUnchanged(token)
            return notice
        }
        // 未收齐款的自助前付款订单先不进入厨房。
        val orderAmount = order.payAmount ?: order.settleAmount ?: order.totalAmount ?: BigDecimal.ZERO
        val paymentSummary = OrderPaymentSummaryPolicy.summarize(
            db.orderPaymentDao().getByOrderId(orderId, token.shopId),
            orderAmount
        ).status
        // The hold applies only when all three conditions are true: the order is not PAID, its
        // source is SELF, and the self-order pay model for its order type is BEFORE. A partly paid
        // SELF order under BEFORE is held; the same order once PAID is not.
        val holdForPreSubmitSelfOrder =
            paymentSummary != OrderAggregatePaymentStatus.PAID &&
                ShopScanConfigSource.fromValue(order.orderSource) == ShopScanConfigSource.SELF &&
                ShopScanConfigPayModel.fromValue(
                    ShopRuntimeConfigManager.scanConfigs().resolveSelfFrontPayReceivingRule(
                        order.orderType
                    )?.payModel
                ) == ShopScanConfigPayModel.BEFORE
        // With requireReady false this check is skipped entirely, and items are built even for
        // orders the readiness policy would reject.
        if (requireReady && !KdsOrderReadinessPolicy.isReady(
                order,
                paymentSummary,
                holdForPreSubmitSelfOrder
            )
        ) {
            ShopDataScope.requireUnchanged(token)
            return notice
        }
        // 只投影已批准的明细批次。
        val approvedBatches = details.filter {
            KdsOrderReadinessPolicy.isApprovedBatch(it, orderId, token.shopId)
        }
        // Keyed by detail id. An approved batch with a null id throws here instead of being
        // skipped.
        val approvedDetailIds = approvedBatches.associateBy { requireNotNull(it.id) }
        // 已有 KDS 状态的商品不再按原始行投影，由状态投影接管。
        val unavailableGoodsIds = mutableSetOf<Long>()
        // Goods ids passed to the loader callback are collected and dropped from both the goods
        // and package lists before projection.
        val preparationStates = KdsStateStore.loadForOrders(
            db, token.shopId, listOf(orderId), isolateMalformedRows = true
        ) { unavailableGoodsIds += it }
        // 初始处理状态由系统工作职责决定。
        val initialResponsibility = OrderInitialKdsProcessPolicy.resolve(
            KdsSystemWorkRegistry.readSummary(CoreDatabaseManager.applicationContext).responsibilities
        )
        // A blank stored process means none was stored. A legacy serveMeal of true then counts as
        // COMPLETED; otherwise the system-wide initial responsibility applies. A non-blank value
        // is parsed as stored.
        fun initialProcess(raw: String?, legacyServed: Boolean?): OrderGoodsKdsProcess =
            if (raw.isNullOrBlank()) {
                if (legacyServed == true) {
                    OrderGoodsKdsProcess.COMPLETED
                } else {
                    initialResponsibility
                }
            } else {
                OrderGoodsKdsProcess.fromStorageValue(raw)
            }
        // Goods rows are added first, then package rows; both pass through the KDS state
        // projection before filtering.
        val notices = buildList {
            db.orderGoodsItemDao().getByOrderId(orderId, token.shopId)
                .asSequence()
                .filter { it.id !in unavailableGoodsIds }
                .let { KdsStateProjection.goods(it.toList(), preparationStates) }
                .forEach { item ->
                val detailId = item.detailId ?: return@forEach
                // Rows whose batch is not approved are skipped, so unapproved additions never
                // reach the kitchen.
                val detail = approvedDetailIds[detailId] ?: return@forEach
                // A null quantity counts as zero, so rows with null, zero or negative quantities
                // are all skipped.
                if ((item.quantity ?: BigDecimal.ZERO).signum() <= 0) return@forEach
                val process = initialProcess(item.kdsProcess, item.serveMeal)
                // Completed rows are left out, so a notice only lists work still pending.
                if (process == OrderGoodsKdsProcess.COMPLETED) return@forEach
                // A row with a null id is skipped from inside the constructor arguments. The batch
                // time comes from the detail's create and lot times.
                add(
                    KdsNoticeItem(
                        item.id ?: return@forEach,
                        detailId,
                        item.name.orEmpty(),
                        item.quantity ?: BigDecimal.ZERO,
                        process,
                        item.stallId,
                        KdsOrderTimeWindow.resolveBatchMillis(detail.createTime, detail.lotTime)
                    )
                )
            }
            db.orderPackageItemDao().getByOrderId(orderId, token.shopId)
                .asSequence()
                .filter { it.id !in unavailableGoodsIds }
                .let { KdsStateProjection.packages(it.toList(), preparationStates) }
                .forEach { item ->
                val detailId = item.detailId ?: return@forEach
                val detail = approvedDetailIds[detailId] ?: return@forEach
                // Package quantities are integers; null counts as zero and is skipped with other
                // non-positive values.
                val quantity = item.quantity ?: 0
                if (quantity <= 0) return@forEach
                val rootProcess = initialProcess(item.kdsProcess, item.serveMeal)
                if (rootProcess == OrderGoodsKdsProcess.COMPLETED) return@forEach
                // Packages whose snapshot yields no children are skipped. Each child carries its
                // own stall, which is why the root stallId is null.
                val children = parseChildren(item.items)
                if (children.isEmpty()) return@forEach
                add(
                    KdsNoticeItem(
                        item.id ?: return@forEach,
                        detailId,
                        item.name.orEmpty(),
                        BigDecimal(quantity),
                        rootProcess,
                        stallId = null, // 包品的档口由各子项自带。
                        batchCreatedAtMillis = KdsOrderTimeWindow.resolveBatchMillis(
                            detail.createTime, detail.lotTime
                        ),
                        children = children
                    )
                )
            }
        }
        // The token is checked once more after all reads, before the items are attached.
        ShopDataScope.requireUnchanged(token)
        return notice.copy(items = notices)
    }

    /**
     * Maps each parsed snapshot entry to name, quantity and stall. The result is empty when the
     * parser yields no entries.
     */
    fun parseChildren(raw: String?): List<KdsNoticeChild> =
        OrderPackageGoodsSnapshotParser.parse(raw).map {
            KdsNoticeChild(it.goodsName, it.quantity, it.stallId)
        }

    /**
     * For example, shop 8 and command "c1" give "kds_notice_before:8:c1". loadBaseline reads it
     * when no frozen string is passed, and publishCommand deletes it when done.
     */
    private fun baselineKey(shop: Long, command: String): String =
        "kds_notice_before:$shop:$command"

    /**
     * Combines a ready-only capture with the remaining quantities, and groups the captured items
     * into families keyed by a root item.
     */
    fun captureBaseline(
        db: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken
    ): KdsOrderNoticeBaseline {
        val notice = capture(db, orderId, token)
        val remaining = remainingQuantities(db, orderId, token)
        // Maps each KDS state row's item id to that state's root item id, for rows that have no
        // remaining-quantity entry of their own.
        val itemToRoot = KdsStateStore.loadForOrders(
            db,
            token.shopId,
            listOf(orderId),
            isolateMalformedRows = true
        ).flatMap { state -> state.rows.map { it.itemId to state.rootItemId } }.toMap()
        // Example: item 7 has remaining quantity 2, and item 9 has none but maps to root 7. Both
        // then form one family {root 7, quantity 2, items [7, 9]}. A missing root mapping or root
        // quantity throws.
        val families = notice.items.groupBy { item ->
            if (remaining.containsKey(item.itemId)) {
                item.itemId
            } else {
                // 不在剩余数量中的行归入其 KDS 根商品。
                requireNotNull(itemToRoot[item.itemId])
            }
        }.map { (root, rows) ->
            KdsNoticeFamily(
                rootItemId = root,
                quantity = requireNotNull(remaining[root]),
                itemIds = rows.map { it.itemId }
            )
        }
        ShopDataScope.requireUnchanged(token)
        return KdsOrderNoticeBaseline(notice, families)
    }

    // 读取失败只记录日志并返回 null。
    fun captureBackendBaseline(
        db: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken
    ): KdsOrderNoticeBaseline? =
        try {
            // Cancellation is rethrown. Any other failure is logged and yields null, so a later
            // stageBackendDifference with that result does nothing.
            captureBaseline(db, orderId, token)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The scope is checked again before the failure is logged and null is returned.
            ShopDataScope.requireUnchanged(token)
            CoreLogger.e(
                "KdsNotice",
                "后台确认订单的厨房基线无法读取 token=$token orderId=$orderId",
                error
            )
            null
        }

    // 只暂存差异提醒；失败只记录日志，不向外抛出。
    fun stageBackendDifference(
        db: CoreRoomDatabase,
        before: KdsOrderNoticeBaseline?,
        orderId: Long,
        eventId: String,
        token: ShopDataScopeToken,
        removalAction: KdsNoticeAction? = null
    ) {
        // Without a baseline nothing is staged.
        if (before == null) return
        try {
            // No transaction is opened here, so recordDifference's transaction check relies on the
            // caller's. A failing check is caught and logged like any other error. stageOnly means
            // rows are written as staged rows only and persist is never called.
            recordDifference(
                db,
                before,
                capture(db, orderId, token),
                eventId,
                token,
                removalActionOverride = removalAction,
                stageOnly = true
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ShopDataScope.requireUnchanged(token)
            CoreLogger.e(
                "KdsNotice",
                "后台确认订单的厨房提醒未能登记 token=$token orderId=$orderId " +
                    "eventId=$eventId baseline=$before",
                error
            )
        }
    }

    /**
     * Maps the id of every goods and package row in an approved batch to its quantity, with null
     * counted as zero. Unlike capture, it keeps zero-quantity and completed rows and does no
     * readiness check. A missing or terminal order gives an empty map.
     */
    private fun remainingQuantities(
        db: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken
    ): Map<Long, BigDecimal> {
        val order = db.orderInfoDao().getByIdForShop(orderId, token.shopId)
        if (order == null || order.orderStatus in setOf("CANCEL", "RETURN", "REFUSE", "VOID")) {
            return emptyMap()
        }
        val receivableDetailIds = db.orderInfoDetailDao().getByOrderId(orderId, token.shopId)
            .filter { KdsOrderReadinessPolicy.isApprovedBatch(it, orderId, token.shopId) }
            .mapNotNull { it.id }
            .toSet()
        val goods = db.orderGoodsItemDao().getByOrderId(orderId, token.shopId)
            .filter { it.detailId in receivableDetailIds }
            .map { requireNotNull(it.id) to (it.quantity ?: BigDecimal.ZERO) }
        val packages = db.orderPackageItemDao().getByOrderId(orderId, token.shopId)
            .filter { it.detailId in receivableDetailIds }
            .map { requireNotNull(it.id) to BigDecimal(it.quantity ?: 0) }
        // If a goods id and a package id collide, the package entry wins, because later pairs
        // overwrite earlier ones in toMap.
        return (goods + packages).toMap()
    }

    /**
     * Inside a scoped transaction that also runs validateExecution, takes the baseline and adds
     * the command's removal quantities and move target. Returns the encoded string, which
     * publishCommand accepts as frozenBaseline.
     */
    fun freezeBefore(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): String = ShopScopedDatabaseTransaction.run(database, token, validateExecution) {
        val baseline = captureBaseline(database, request.orderId, token)
        val cancelQuantities = when (request.type) {
            // Cancelling 1 of an ordinary item 42 gives {42: 1}. If 42 is a weighed goods row
            // holding 0.75, the row's whole 0.75 is used instead. Package items never look up a
            // goods row.
            OrderMutationType.CANCEL_DISH -> requireNotNull(request.dishCancellationInput).let { input ->
                val goods = if (input.packageItem) {
                    null
                } else {
                    database.orderGoodsItemDao().getById(input.itemId, token.shopId)
                }
                // 称重商品按商品行记录的数量取消。
                mapOf(input.itemId to if (goods?.weightDishes == true) {
                    requireNotNull(goods.quantity)
                } else {
                    BigDecimal(input.quantity)
                })
            }
            // A whole-order cancel or refund records every family root with its full remaining
            // quantity.
            OrderMutationType.CANCEL_ORDER, OrderMutationType.REFUND_ORDER ->
                baseline.families.associate { family -> family.rootItemId to family.quantity }
            else -> emptyMap()
        }
        // A move requires both a target desk id and an existing desk row. A blank desk name is
        // stored as "--".
        val moveTarget = if (request.type == OrderMutationType.MOVE_ORDER) {
            val target = requireNotNull(
                database.deskInfoDao().getById(requireNotNull(request.moveTargetDeskId), token.shopId)
            )
            KdsNoticeMoveTarget(
                target.id,
                target.name.orEmpty().ifBlank { "--" }
            )
        } else {
            null
        }
        baseline.copy(commandRemovalQuantities = cancelQuantities, commandMoveTarget = moveTarget).encode()
    }

    /**
     * A frozen string wins over the stored row; null is returned when neither exists. A baseline
     * for another shop or order fails the require with IllegalArgumentException.
     */
    private fun loadBaseline(
        frozenBaseline: String?,
        db: CoreRoomDatabase,
        token: ShopDataScopeToken,
        commandId: String,
        orderId: Long
    ): KdsOrderNoticeBaseline? {
        val raw = frozenBaseline ?: db.coreKeyValueDao().getByKey(baselineKey(token.shopId, commandId))?.value
        val baseline = raw?.let(KdsOrderNoticeBaseline::decode) ?: return null
        require(baseline.notice.shopId == token.shopId && baseline.notice.orderId == orderId)
        return baseline
    }

    /**
     * URGE_DISH, UPDATE_REMARK and MOVE_ORDER replay the stored baseline notice itself. Entry and
     * removal commands diff the baseline against a fresh capture. Every other type returns without
     * doing anything.
     */
    fun publishCommand(
        db: CoreRoomDatabase,
        commandId: String,
        orderId: Long,
        type: OrderMutationType,
        token: ShopDataScopeToken,
        urgeItemId: Long? = null,
        frozenBaseline: String? = null,
        committedDetailId: Long? = null,
        // 原操作快照捕获失败时，缺少基线视为错误。
        captureFailed: Boolean = false
    ) {
        if (type !in setOf(
                OrderMutationType.URGE_DISH,
                OrderMutationType.UPDATE_REMARK,
                OrderMutationType.MOVE_ORDER
            )
        ) {
            val isEntry = type in setOf(
                OrderMutationType.CREATE_ORDER,
                OrderMutationType.CREATE_QUICK_ORDER,
                OrderMutationType.ADD_DISH,
                OrderMutationType.RETRIEVE_HELD_ORDER,
                OrderMutationType.COMPLETE_SETTLEMENT,
                OrderMutationType.PAYMENT_COMMIT
            )
            val isRemoval = type in setOf(
                OrderMutationType.CANCEL_DISH,
                OrderMutationType.CANCEL_ORDER,
                OrderMutationType.REFUND_ORDER
            )
            // Types that are neither entry nor removal return before any transaction, and they
            // leave any stored baseline row in place.
            if (!isEntry && !isRemoval) return
            ShopScopedDatabaseTransaction.run(db, token, {}) {
                val baseline = loadBaseline(frozenBaseline, db, token, commandId, orderId)
                if (baseline == null) {
                    // With no baseline, an entry command that committed a detail publishes that
                    // batch directly, regardless of captureFailed. A removal without a baseline is
                    // skipped silently unless captureFailed is set.
                    if (isEntry && committedDetailId != null) {
                        publishApprovedBatch(db, orderId, committedDetailId, token)
                    } else if (captureFailed) {
                        val message = "厨房提醒缺少原操作快照 commandId=$commandId"
                        // error throws IllegalStateException, which propagates out of the
                        // transaction block.
                        error(message)
                    }
                    return@run
                }
                val after = capture(db, orderId, token)
                // The removal action is fixed by command type here, so recordDifference's
                // status-based choice is not used for these commands.
                val removalAction = when (type) {
                    OrderMutationType.CANCEL_DISH -> KdsNoticeAction.REFUND_DISH
                    OrderMutationType.CANCEL_ORDER -> KdsNoticeAction.CANCEL_ORDER
                    OrderMutationType.REFUND_ORDER -> KdsNoticeAction.REFUND_ORDER
                    else -> null
                }
                // allowMove is false, so desk changes never produce a move notice on this path.
                // Entries and removals are each enabled only for their own command types.
                recordDifference(
                    db = db,
                    before = baseline,
                    after = after,
                    eventId = "order_mutation_kds_$commandId",
                    token = token,
                    allowRemoval = isRemoval,
                    allowMove = false,
                    removalActionOverride = removalAction,
                    allowEntry = isEntry
                )
                // The stored baseline row is deleted even when a frozen string was used, so a
                // retry cannot reuse it.
                db.coreKeyValueDao().deleteByKey(baselineKey(token.shopId, commandId))
            }
            return
        }
        // This branch never re-captures the order. Notices carry the items and table name as they
        // were when the baseline was taken.
        ShopScopedDatabaseTransaction.run(db, token, {}) {
            val baseline = loadBaseline(frozenBaseline, db, token, commandId, orderId)
            if (baseline == null) {
                if (captureFailed) {
                    val message = "厨房提醒缺少原操作快照 commandId=$commandId"
                    error(message)
                }
                return@run
            }
            val notice = baseline.notice
            if (type == OrderMutationType.MOVE_ORDER) {
                val target = requireNotNull(baseline.commandMoveTarget)
                // A move notice is sent only when the target desk differs from the baseline desk
                // and there are items. For example, moving desk 3 to desk 5 with two items gives
                // MOVE_TABLE with the target's name as newTableName.
                if (notice.deskId != target.deskId && notice.items.isNotEmpty()) {
                    persistNotice(
                        db,
                        notice.copy(
                            eventId = "order_mutation_kds_${commandId}_move",
                            action = KdsNoticeAction.MOVE_TABLE,
                            newTableName = target.tableName
                        ),
                        token
                    )
                }
                db.coreKeyValueDao().deleteByKey(baselineKey(token.shopId, commandId))
                return@run
            }
            // 催菜时只保留被催的商品。
            val items = notice.items.filter { item ->
                !(type == OrderMutationType.URGE_DISH && urgeItemId != null && item.itemId != urgeItemId)
            }
            // Nothing is persisted when filtering leaves no items, for example when the urged item
            // is absent from the baseline. The baseline row is still deleted.
            if (items.isNotEmpty()) {
                // UPDATE_REMARK keeps all items even if urgeItemId is set. An urge with no item id
                // targets the whole order.
                val action = when {
                    type == OrderMutationType.UPDATE_REMARK -> KdsNoticeAction.CHANGE_REMARK
                    urgeItemId == null -> KdsNoticeAction.URGE_ORDER
                    else -> KdsNoticeAction.URGE_DISH
                }
                persistNotice(
                    db,
                    notice.copy(
                        eventId = "order_mutation_kds_$commandId",
                        action = action,
                        items = items
                    ),
                    token
                )
            }
            db.coreKeyValueDao().deleteByKey(baselineKey(token.shopId, commandId))
        }
    }

    /**
     * Compares a baseline with a fresh notice inside the caller's transaction. It emits one notice
     * per newly seen batch, one removal notice, and one move notice, each behind its own flag.
     */
    fun recordDifference(
        db: CoreRoomDatabase,
        before: KdsOrderNoticeBaseline?,
        after: KdsNotice,
        eventId: String,
        token: ShopDataScopeToken,
        allowRemoval: Boolean = true,
        allowMove: Boolean = true,
        removalActionOverride: KdsNoticeAction? = null,
        allowEntry: Boolean = true,
        stageOnly: Boolean = false
    ) {
        // Requires an open transaction; otherwise check throws IllegalStateException.
        check(db.inTransaction())
        ShopDataScope.requireUnchanged(token)
        // The after notice must belong to the token's shop. The baseline, if present, must match
        // both the order and the shop; a null baseline passes.
        require(after.shopId == token.shopId && before?.notice?.let { it.orderId == after.orderId && it.shopId == token.shopId } != false)
        val beforeRows = before?.notice?.items?.associateBy { it.itemId }.orEmpty()
        // New rows are after-items whose itemId is absent from the baseline. With allowEntry false
        // the list is always empty.
        val newRows = after.items.filter { allowEntry && it.itemId !in beforeRows }
        // Example: the baseline holds items 1 and 2, and the fresh capture adds item 3 in detail
        // 50 with lotNum 2. The result is one ADD_DISH notice for item 3 and the marker key
        // kds_notice_batch:<shop>:50.
        newRows.groupBy { it.detailId }.forEach { (detailId, rows) ->
            val markerKey = "kds_notice_batch:${token.shopId}:$detailId"
            // An existing marker means the batch was already announced. Later calls skip it even
            // if it now has more items.
            if (db.coreKeyValueDao().getByKey(markerKey) != null) return@forEach
            // The batch row must exist. lotNum 1 maps to NEW_ORDER and any other value maps to
            // ADD_DISH.
            val batch = requireNotNull(db.orderInfoDetailDao().getById(detailId, token.shopId))
            // 首批次为新单，其余批次为加菜；每个批次只提醒一次。
            val action = if (batch.lotNum == 1) KdsNoticeAction.NEW_ORDER else KdsNoticeAction.ADD_DISH
            // The eventId depends only on shop and detail, so repeated notices for one batch share
            // a single pending key.
            persistNotice(
                db,
                after.copy(
                    eventId = "kds_batch_${token.shopId}_$detailId",
                    action = action,
                    items = rows
                ),
                token,
                stageOnly
            )
            // The marker stores the caller's eventId. In stage mode it is written through raw SQL,
            // like the pending row.
            if (stageOnly) writeStagedRow(db, markerKey, eventId) else db.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(markerKey, eventId)
            )
        }
        // When the command carries its own removal quantities, an empty map is passed; otherwise
        // the current remaining quantities are passed.
        val removed = if (allowRemoval && before != null) {
            before.removedItems(
                if (before.commandRemovalQuantities.isEmpty()) {
                    remainingQuantities(db, after.orderId, token)
                } else {
                    emptyMap()
                }
            )
        } else {
            emptyList()
        }
        if (allowRemoval && removed.isNotEmpty()) {
            val orderStatus = db.orderInfoDao().getByIdForShop(after.orderId, token.shopId)?.orderStatus
            // Without an override, RETURN or REFUSE map to REFUND_ORDER, VOID or CANCEL map to
            // CANCEL_ORDER, and anything else, including a missing order, maps to REFUND_DISH.
            val action = removalActionOverride ?: when (orderStatus) {
                "RETURN", "REFUSE" -> KdsNoticeAction.REFUND_ORDER
                "VOID", "CANCEL" -> KdsNoticeAction.CANCEL_ORDER
                else -> KdsNoticeAction.REFUND_DISH
            }
            // The removal notice is built from the baseline notice, so it keeps the table name and
            // desk from before the change.
            persistNotice(
                db,
                requireNotNull(before?.notice).copy(
                    eventId = "${eventId}_refund",
                    action = action,
                    items = removed
                ),
                token,
                stageOnly
            )
        }
        val beforeNotice = before?.notice
        // A null desk and a numbered desk count as different. The move notice carries the fresh
        // items and table name on top of the baseline notice.
        if (allowMove && beforeNotice != null && beforeNotice.deskId != after.deskId && after.items.isNotEmpty()) {
            persistNotice(
                db,
                beforeNotice.copy(
                    eventId = "${eventId}_move",
                    action = KdsNoticeAction.MOVE_TABLE,
                    items = after.items,
                    newTableName = after.tableName
                ),
                token,
                stageOnly
            )
        }
    }

    /**
     * 只发布指定明细批次中尚未提醒过的新增商品。
     */
    fun publishApprovedBatch(
        database: CoreRoomDatabase,
        orderId: Long,
        detailId: Long,
        token: ShopDataScopeToken
    ) {
        // With a null baseline every captured item in this batch counts as new, and the batch
        // marker stops repeats. Removal and move are skipped because there is no baseline.
        ShopScopedDatabaseTransaction.run(database, token, {}) {
            val after = capture(database, orderId, token)
            recordDifference(database, null, after.copy(
                items = after.items.filter { it.detailId == detailId }
            ), "approval_$detailId", token)
        }
    }

    /**
     * Writes through the open helper's writable database instead of the DAO, and sets updated_at
     * to the current time itself.
     */
    private fun writeStagedRow(database: CoreRoomDatabase, key: String, value: String) {
        database.openHelper.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO core_key_value (`key`, value, updated_at) VALUES (?, ?, ?)",
            arrayOf(key, value, System.currentTimeMillis())
        )
    }

    private fun persistNotice(
        database: CoreRoomDatabase,
        notice: KdsNotice,
        token: ShopDataScopeToken,
        stageOnly: Boolean = false
    ) {
        // 先写入按店铺隔离的待发送区，未能持久化的提醒由 recoverPending 补发。
        val dao = database.coreKeyValueDao()
        // For example, shop 8 and eventId "order_mutation_kds_c1_move" give
        // "kds_notice_pending:8:order_mutation_kds_c1_move". The same eventId replaces an earlier
        // pending row.
        val key = pendingPrefix(token.shopId) + notice.eventId
        val value = notice.encode()
        // A staged notice is only written; persist is not called and the row stays pending.
        if (stageOnly) {
            writeStagedRow(database, key, value)
            return
        }
        dao.insertOrReplace(CoreKeyValueEntity(key, value))
        try {
            // When persist is null the row is left pending. A thrown failure is logged below and
            // also leaves the row for recoverPending.
            persist?.invoke(database, notice, token) ?: return
            // 按 key+value 删除，避免误删同 key 的新值。
            dao.deleteByKeyAndValue(key, value)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e("KdsNotice", "厨房提醒登记失败 notice=$value", error)
        }
    }

    /**
     * The trailing colon keeps shop 1's prefix from matching shop 12's keys.
     */
    fun pendingPrefix(shopId: Long): String = "kds_notice_pending:$shopId:"

    /**
     * 补发待发送提醒。每条本地 pending 独立事务持久化，失败只影响自身；删除使用
     * “按 key+value 匹配”，新写入不会被已发送的旧值误删。
     */
    fun recoverPending(db: CoreRoomDatabase, token: ShopDataScopeToken) {
        // Without a persister every pending row stays as it is.
        val persister = persist ?: return
        db.coreKeyValueDao().getByKeyPrefix(pendingPrefix(token.shopId)).forEach { row ->
            try {
                val notice = KdsNotice.decode(row.value)
                // A row that fails to decode or belongs to another shop is logged and left in
                // place.
                require(notice.shopId == token.shopId)
                // Each row is persisted and deleted in its own transaction, so one failure does
                // not undo rows already sent.
                ShopScopedDatabaseTransaction.run(db, token, {}) {
                    persister(db, notice, token)
                    db.coreKeyValueDao().deleteByKeyAndValue(row.key, row.value)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e("KdsNotice", "厨房提醒恢复本轮失败 key=${row.key} body=${row.value}", error)
            }
        }
    }
}
