/*
 * Builds the pickup-board view of one shop's orders. It picks candidate orders by a time window or
 * by explicit ids and drops unsupported source types and cancelled-like statuses. It then loads
 * desk names, split sequences, goods, packages, approved details and KDS snapshots in batches of
 * 800 ids. For each order it works out which portions count as kitchen-complete, and from that
 * whether the order is ready, when it became ready, and a completion event key. The shop scope
 * token is checked before any query and again after the result is built.
 */
package com.selvero.xyxpos.core.pickup

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.KdsInitialPassReadiness
import com.selvero.xyxpos.core.data.order.KdsStateProjection
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.order.OrderItemOptionDisplayFormatter
import com.selvero.xyxpos.core.data.order.SplitOrderSequenceResolver
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import java.math.BigDecimal

object PickupQueueReader {
    fun read(
        db: CoreRoomDatabase,
        token: ShopDataScopeToken,
        rules: PickupRules,
        now: Long,
        onlyIds: List<Long>? = null,
        kitchenConfigured: Boolean = false
    ): List<PickupOrder> {
        ShopDataScope.requireUnchanged(token)
        require(rules.deptId == token.shopId)
        // The window is limited to 1 to 24 hours. For example, now = 1_700_000_000_000 ms with 2
        // hours gives cutoffSeconds = 1_700_000_000 - 7_200 = 1_699_992_800.
        require(rules.displayTimeRangeHours in 1..24)
        // 下界以 epoch 秒计算。
        val cutoffSeconds = now / 1000L - rules.displayTimeRangeHours * 3600L
        // With explicit ids, the time cutoff is not applied. Chunking bounds each id list to 800
        // entries. An empty onlyIds runs no query and ends at the empty check below.
        val candidates = if (onlyIds == null) {
            db.orderInfoDao().getPickupCandidates(token.shopId, cutoffSeconds)
        } else {
            onlyIds.chunked(800).flatMap { db.orderInfoDao().getByIdsForShop(it, token.shopId) }
        }.filter { order ->
            val sourceType = when (order.orderSource) {
                "SHOPEE_FOOD", "GRABFOOD", "FOODPANDA" -> order.orderSource
                else -> if (order.orderType == "DINE_IN") "TABLE_ORDER" else "NO_TABLE_ORDER"
            }
            sourceType in rules.supportedOrderTypes &&
                order.orderStatus !in setOf("CANCEL", "RETURN", "REFUSE", "VOID")
        }
        val ids = candidates.mapNotNull { it.id }
        if (ids.isEmpty()) return emptyList()
        // Split grouping uses desk records from every candidate, while desk names below come only
        // from dine-in orders.
        val deskRecordIdsFromOrders = candidates.mapNotNull { it.deskRecordId?.takeIf { id -> id > 0L } }.distinct()
        val dineInCandidates = candidates.filter { it.orderType == "DINE_IN" }
        val deskRecordIds = dineInCandidates
            .mapNotNull { it.deskRecordId?.takeIf { id -> id > 0L } }
            .distinct()
        val deskRecordsById = deskRecordIds
            .chunked(800)
            .flatMap { db.deskRecordDao().getHistoryByIds(it, token.shopId) }
            .associateBy { it.id }
        // The desk record's desk id wins over the order's own deskId. A missing or non-positive
        // result maps the order to null, so it later gets an empty desk name.
        val deskIdsByOrderId = dineInCandidates.associate { order ->
            order.id to (
                (deskRecordsById[order.deskRecordId]?.deskId ?: order.deskId)
                    ?.takeIf { it > 0L }
            )
        }
        val deskNameById = deskIdsByOrderId.values
            .mapNotNull { it?.takeIf { id -> id > 0L } }
            .distinct()
            .chunked(800)
            .flatMap { db.deskInfoDao().getByIds(it, token.shopId) }
            .associate { it.id to it.name.orEmpty() }
        // All live orders sharing a desk record are reloaded, including ones outside the candidate
        // set, so the sequence counts every part of the split.
        val splitGroups = deskRecordIdsFromOrders
            .chunked(800)
            .flatMap { db.orderInfoDao().getByDeskRecordIds(it, token.shopId) }
            .filter { order ->
                order.orderStatus !in setOf("CANCEL", "RETURN", "REFUSE", "VOID")
            }
            .groupBy { it.deskRecordId }
        // A desk record that resolves to one order gets no entry and later shows sequence 0.
        // Larger groups are numbered from 1 in resolver order, so three orders get 1, 2 and 3.
        val splitBySequence = splitGroups.values
            .flatMap { orders ->
                val resolved = SplitOrderSequenceResolver.resolve(orders)
                if (resolved.size <= 1) {
                    emptyList()
                } else {
                    resolved.mapIndexedNotNull { index, order -> order.id?.let { it to index + 1 } }
                }
            }
            .toMap()
        val storedFacts = PickupStore.facts(db, token, ids)
        // Item rows are filtered by deptId after loading, so only this shop's rows reach the
        // projections.
        val goodsByScopedOrder = ids
            .chunked(800)
            .flatMap { db.orderGoodsItemDao().getByOrderIds(it) }
            .filter { it.deptId == token.shopId }
        val packagesByScopedOrder = ids
            .chunked(800)
            .flatMap { db.orderPackageItemDao().getByOrderIds(it) }
            .filter { it.deptId == token.shopId }
        val ordersByScopedOrder = ids
            .chunked(800)
            .flatMap { db.orderInfoDetailDao().getByOrderIds(it) }
            .filter { it.deptId == token.shopId }
        // Only details with approveStatus "PASS" define scopedOrderIds. Goods and packages whose
        // detailId is outside that set are left out of portions and dishes.
        val validOrders = ordersByScopedOrder.filter { it.approveStatus == "PASS" }
        val scopedOrderIds = validOrders.mapNotNull { it.id }.toSet()
        val kdsKnownLeafIds = linkedSetOf<Long>()
        // Every item id the store passes to the callback is collected into kdsKnownLeafIds.
        val pickupBasisSnapshots = KdsStateStore.loadForOrders(
            db,
            token.shopId,
            ids,
            isolateMalformedRows = true
        ) { itemId -> kdsKnownLeafIds += itemId }
        val snapshotRootIds = pickupBasisSnapshots.map { it.rootItemId }.toSet()
        val orderById = ordersByScopedOrder.filter { it.id in scopedOrderIds }.associateBy { it.id }
        // When a kitchen is configured, a WAIT_PASS item with an approved detail and no KDS row,
        // as root or leaf, gets a synthesized pair: an event id and a ready time derived from its
        // order.
        val initialCandidateState = if (kitchenConfigured) {
            goodsByScopedOrder.map { Triple(it.id, it.detailId, it.kdsProcess) } +
                packagesByScopedOrder.map { Triple(it.id, it.detailId, it.kdsProcess) }
        } else {
            emptyList()
        }.mapNotNull { (id, detailId, process) ->
            val order = orderById[detailId]
            if (
                id != null &&
                id !in snapshotRootIds &&
                id !in kdsKnownLeafIds &&
                process == OrderGoodsKdsProcess.WAIT_PASS.storageValue &&
                order != null
            ) {
                id to (KdsInitialPassReadiness.eventId(requireNotNull(order.id)) to KdsInitialPassReadiness.readyAt(order))
            } else {
                null
            }
        }.toMap()
        // 快照行的时间优先于初始候选时间。
        val trustedTimes = (
            initialCandidateState.mapValues { it.value.second } +
                pickupBasisSnapshots.flatMap { snapshot -> snapshot.rows.map { it.itemId to it.pickupReadyAt } }.toMap()
            )
        // Only items with a snapshot row or a synthesized pair can later count as active.
        val knownTrustedLeafIds = pickupBasisSnapshots.flatMap { snapshot -> snapshot.rows.map { it.itemId } }.toSet() +
            initialCandidateState.keys
        val goods = KdsStateProjection.goods(
            goodsByScopedOrder.filter { it.detailId in scopedOrderIds },
            pickupBasisSnapshots
        )
        val packages = KdsStateProjection.packages(
            packagesByScopedOrder.filter { it.detailId in scopedOrderIds },
            pickupBasisSnapshots
        )

        data class Portion(
            val id: Long,
            val quantity: BigDecimal,
            val process: String?,
            val time: String?
        )

        // A null goods quantity becomes zero, and integer package quantities are widened to
        // BigDecimal.
        val trustedPortions = goods.map {
            it.orderId to Portion(
                id = requireNotNull(it.id),
                quantity = it.quantity ?: BigDecimal.ZERO,
                process = it.kdsProcess,
                time = trustedTimes[it.id]
            )
        } + packages.map {
            it.orderId to Portion(
                id = requireNotNull(it.id),
                quantity = BigDecimal(it.quantity ?: 0),
                process = it.kdsProcess,
                time = trustedTimes[it.id]
            )
        }
        // Portions with zero or negative quantity are dropped. An order whose portions are all
        // dropped is skipped in the final mapping.
        val portionsByOrderId = trustedPortions
            .filter { it.second.quantity.signum() > 0 }
            .groupBy({ it.first }, { it.second })
        // Dishes come from the raw rows rather than the KDS projections. Goods quantities are
        // normalised, so 2.50 is shown as "2.5".
        val readableDishes = goodsByScopedOrder.filter { it.detailId in scopedOrderIds }.map {
            it.orderId to PickupDish(
                id = requireNotNull(it.id),
                name = it.name.orEmpty(),
                quantity = (it.quantity ?: BigDecimal.ZERO).stripTrailingZeros().toPlainString(),
                specification = it.specName.orEmpty(),
                ingredients = OrderItemOptionDisplayFormatter.ingredientText(it.ingredientItems).orEmpty(),
                practices = OrderItemOptionDisplayFormatter.practiceText(it.practiceItems).orEmpty(),
                weightDishes = it.weightDishes == true,
                unitName = it.unitName.orEmpty()
            )
        } + packagesByScopedOrder.filter { it.detailId in scopedOrderIds }.map { item ->
            item.orderId to PickupDish(
                id = requireNotNull(item.id),
                name = item.name.orEmpty(),
                quantity = (item.quantity ?: 0).toString()
            )
        }
        // The quantity text is parsed back to BigDecimal only to drop non-positive dishes.
        val dishesByOrderId = readableDishes
            .filter { BigDecimal(it.second.quantity).signum() > 0 }
            .groupBy({ it.first }, { it.second })
        // Output keeps the candidate order from the query or from onlyIds.
        return candidates.mapNotNull { order ->
            val orderId = requireNotNull(order.id)
            val portions = portionsByOrderId[orderId].orEmpty()
            if (portions.isEmpty()) return@mapNotNull null
            // An order with no stored fact gets a fresh PickupFact, which gives the manual-ready
            // check below its default manuallyReadyAt.
            val fact = storedFacts[orderId] ?: PickupFact(token.shopId, orderId)
            val orderSnapshots = pickupBasisSnapshots.filter { it.orderId == orderId }
            // A portion is active only when its state is known from a snapshot or synthesized pair
            // and its process is WAIT_PASS or COMPLETED.
            val active = portions.filter {
                it.id in knownTrustedLeafIds &&
                    it.process in setOf(
                        OrderGoodsKdsProcess.WAIT_PASS.storageValue,
                        OrderGoodsKdsProcess.COMPLETED.storageValue
                    )
            }
            val activeIds = active.map { it.id }.toSet()
            // Manual readiness is possible only without kitchen configuration, with no snapshot
            // for the order, and with no portion reported by the KDS store.
            val kitchenProofReady = !kitchenConfigured && orderSnapshots.isEmpty() &&
                portions.none { part ->
                    part.id in kdsKnownLeafIds
                }
            // Three portions with two active are not ready. The same order with manuallyReadyAt >
            // 0 and kitchenProofReady is ready.
            val kitchenReady = active.size == portions.size || (fact.manuallyReadyAt > 0L && kitchenProofReady)
            // readyAt is the latest parseable active time, falling back to the manual time.
            // completionEventKey joins the distinct sorted event ids with "|", so ids b and a give
            // "a|b".
            PickupOrder(
                orderId = orderId,
                takeNo = order.takeNo.orEmpty(),
                orderType = order.orderType.orEmpty(),
                createdAt = CoreDateTimeFormatter.parseUtcDateTimeOrNull(order.createTime.orEmpty())?.time ?: 0L,
                ready = kitchenReady,
                readyAt = if (kitchenReady) active.mapNotNull { CoreDateTimeFormatter.parseUtcDateTimeOrNull(it.time.orEmpty())?.time }.maxOrNull() ?: fact.manuallyReadyAt else 0L,
                dishes = dishesByOrderId[orderId].orEmpty(),
                fact = fact,
                completedDishes = active.size,
                hasKitchenState = orderSnapshots.isNotEmpty() || active.any { initialCandidateState.containsKey(it.id) },
                lastKitchenCompletionAt = active.mapNotNull { CoreDateTimeFormatter.parseUtcDateTimeOrNull(it.time.orEmpty())?.time }.maxOrNull() ?: 0L,
                manualReadyAllowed = kitchenProofReady,
                completionEventKey = (orderSnapshots.flatMap { snapshot -> snapshot.rows.filter { it.completedEventId.isNotBlank() && it.itemId in activeIds }.map { it.completedEventId } } +
                    active.mapNotNull { initialCandidateState[it.id]?.first }).distinct().sorted().joinToString("|"),
                orderSource = order.orderSource.orEmpty(),
                splitSequence = splitBySequence[orderId] ?: 0,
                deskName = deskIdsByOrderId[orderId]?.let(deskNameById::get).orEmpty(),
                orderSn = order.orderSn.orEmpty()
            )
        }.also {
            // The token is checked again after every query, so the list is returned only if the
            // check passes at both ends of the read.
            ShopDataScope.requireUnchanged(token)
        }
    }
}
