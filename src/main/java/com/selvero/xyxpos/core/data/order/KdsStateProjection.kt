/*
 * Projects stored KDS state snapshots onto order goods and package items, splitting one order line
 * into a copy per KDS state row. goods and packages find a snapshot for each item through
 * matching. They then call rows to trim that snapshot to the item's billed quantity, and copy each
 * row's process, times and operator onto the item. Items with no usable snapshot are returned
 * unchanged.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.kds.KdsQuantityAllocation
import com.selvero.xyxpos.core.kds.KdsQuantitySlice
import java.math.BigDecimal
import kotlin.math.min

object KdsStateProjection {
    fun rows(snapshot: KdsStateSnapshot, financialQuantity: BigDecimal): List<KdsStateRow> {
        require(financialQuantity.signum() >= 0)
        val producedQuantity = snapshot.rows.fold(BigDecimal.ZERO) { sum, row -> sum + row.quantity }
        // Any surplus of produced quantity over financial quantity is removed from the rows
        // through KdsQuantityAllocation; a negative surplus is treated as nothing to remove.
        val removed = KdsQuantityAllocation.removals(
            snapshot.rows.map { KdsQuantitySlice(it.itemId, it.quantity, OrderGoodsKdsProcess.fromStorageValue(it.process)) },
            (producedQuantity - financialQuantity).max(BigDecimal.ZERO),
        )
        // Rows left at zero or less are dropped. For example, rows of 2 and 3 with a financial
        // quantity of 4 leave a surplus of 1 to remove.
        return snapshot.rows.mapNotNull { row ->
            row.copy(quantity = row.quantity - (removed[row.itemId] ?: BigDecimal.ZERO)).takeIf { it.quantity.signum() > 0 }
        }
    }

    fun goods(
        items: List<OrderGoodsItemEntity>,
        snapshots: List<KdsStateSnapshot>,
    ): List<OrderGoodsItemEntity> {
        // Only non-package snapshots are kept, keyed by root item id; a later duplicate root id
        // replaces an earlier one.
        val byRoot = snapshots.filter { !it.packageItem }.associateBy { it.rootItemId }
        return items.flatMap { item ->
            val state = matching(item.id, item.deptId, item.orderId, false, item.quantity, byRoot)
                ?: return@flatMap listOf(item)
            // Refunds are spread over the rows in order: a refundCount of 3 over rows of 2 and 2
            // gives 2 and then 1.
            var refundRemaining = item.refundCount ?: BigDecimal.ZERO
            // requireNotNull cannot fail here, because matching rejects a null quantity.
            rows(state, requireNotNull(item.quantity)).map { row ->
                val refunded = refundRemaining.min(row.quantity)
                refundRemaining -= refunded
                val completed = row.process == OrderGoodsKdsProcess.COMPLETED.storageValue
                item.copy(
                    id = row.itemId,
                    serveMeal = completed,
                    kdsProcess = row.process,
                    mealEndTime = if (completed) row.changedAt else null,
                    quantity = row.quantity,
                    mealedCount = if (completed) row.quantity else BigDecimal.ZERO,
                    refundCount = refunded,
                    updateBy = row.operatorName,
                    updateTime = row.changedAt,
                )
            }
        }
    }

    fun packages(
        items: List<OrderPackageItemEntity>,
        snapshots: List<KdsStateSnapshot>,
    ): List<OrderPackageItemEntity> {
        val byRoot = snapshots.filter { it.packageItem }.associateBy { it.rootItemId }
        return items.flatMap { item ->
            val state = matching(
                item.id,
                item.deptId,
                item.orderId,
                true,
                item.quantity?.toBigDecimal(),
                byRoot
            )
                ?: return@flatMap listOf(item)
            var refundRemaining = item.refundCount ?: 0
            rows(state, requireNotNull(item.quantity).toBigDecimal())
                .map { row ->
                    val quantity = row.quantity.intValueExact()
                    val refunded = min(refundRemaining, quantity)
                    refundRemaining -= refunded
                    val completed = row.process == OrderGoodsKdsProcess.COMPLETED.storageValue
                    item.copy(
                        id = row.itemId,
                        serveMeal = completed,
                        mealEndTime = if (completed) row.changedAt else null,
                        quantity = quantity,
                        mealedCount = if (completed) quantity else 0,
                        refundCount = refunded,
                        updateBy = row.operatorName,
                        updateTime = row.changedAt,
                        kdsProcess = row.process,
                    )
                }
        }
    }

    private fun matching(
        itemId: Long?,
        shopId: Long?,
        orderId: Long?,
        packageItem: Boolean,
        quantity: BigDecimal?,
        snapshotsByRoot: Map<Long, KdsStateSnapshot>,
    ): KdsStateSnapshot? = snapshotsByRoot[itemId]?.takeIf {
        // A root-id hit counts only if the shop, order and package flag also agree, and the
        // quantity is present and non-negative.
        it.shopId == shopId && it.orderId == orderId && it.packageItem == packageItem && quantity != null && quantity.signum() >= 0
    }
}
