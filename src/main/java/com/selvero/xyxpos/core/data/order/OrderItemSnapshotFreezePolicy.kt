/*
 * Decides whether an order's item rows are frozen, and merges an incoming goods or package row
 * into the stored one. isFrozen maps the order status to a lifecycle status, and the caller passes
 * the result as the frozen flag to the merge methods. The stored row survives only when both rows
 * share id, order and department and the order is frozen. Even then, only meal-progress fields
 * move over from the incoming row: serving, KDS step, meal end time and counts, plus the rush
 * fields for goods.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

internal object OrderItemSnapshotFreezePolicy {

    fun isFrozen(order: OrderInfoEntity?): Boolean = isFrozen(order?.orderStatus)

    fun isFrozen(orderStatus: String?): Boolean {
        // A null status means not frozen. A non-null value that matches no status makes
        // fromStorageValue throw IllegalArgumentException instead of returning false.
        val status = orderStatus?.let { OrderLifecycleStatus.fromStorageValue(it) } ?: return false
        return status == OrderLifecycleStatus.SETTLE ||
            status == OrderLifecycleStatus.RETURN ||
            status == OrderLifecycleStatus.VOID
    }

    fun mergeGoodsItem(
        incoming: OrderGoodsItemEntity,
        existing: OrderGoodsItemEntity?,
        frozen: Boolean
    ): OrderGoodsItemEntity {
        // A missing stored row, or one with another identity, means the incoming row is taken
        // whole.
        val current = existing?.takeIf { it.hasSameIdentity(incoming) } ?: return incoming
        if (!frozen) return incoming
        // Counts are compared with sameValue, so 2.0 and 2.00 count as equal even though
        // BigDecimal.equals would differ by scale.
        val appliedFutureMealRecord =
            current.serveMeal == incoming.serveMeal &&
                current.kdsProcess == incoming.kdsProcess &&
                current.mealEndTime == incoming.mealEndTime &&
                current.quantity.sameValue(incoming.quantity) &&
                current.mealedCount.sameValue(incoming.mealedCount) &&
                current.refundCount.sameValue(incoming.refundCount) &&
                current.rushStatus == incoming.rushStatus &&
                current.rushTime == incoming.rushTime
        // When every meal field already matches, the stored row is returned as is, so updateBy and
        // updateTime are not touched.
        if (appliedFutureMealRecord) return current
        // 已冻结订单只接收后续备餐流程字段；菜品其余资料保持原样。
        return current.copy(
            serveMeal = incoming.serveMeal,
            kdsProcess = incoming.kdsProcess,
            mealEndTime = incoming.mealEndTime,
            quantity = incoming.quantity,
            mealedCount = incoming.mealedCount,
            refundCount = incoming.refundCount,
            updateBy = incoming.updateBy ?: current.updateBy,
            updateTime = incoming.updateTime ?: current.updateTime,
            rushStatus = incoming.rushStatus,
            rushTime = incoming.rushTime
        )
    }

    fun mergePackageItem(
        incoming: OrderPackageItemEntity,
        existing: OrderPackageItemEntity?,
        frozen: Boolean
    ): OrderPackageItemEntity {
        val current = existing?.takeIf { it.hasSameIdentity(incoming) } ?: return incoming
        if (!frozen) return incoming
        // Package counts are Ints compared with ==, and package rows carry no rush fields.
        val appliedFutureMealRecord =
            current.serveMeal == incoming.serveMeal &&
                current.kdsProcess == incoming.kdsProcess &&
                current.mealEndTime == incoming.mealEndTime &&
                current.quantity == incoming.quantity &&
                current.mealedCount == incoming.mealedCount &&
                current.refundCount == incoming.refundCount
        if (appliedFutureMealRecord) return current
        return current.copy(
            serveMeal = incoming.serveMeal,
            mealEndTime = incoming.mealEndTime,
            quantity = incoming.quantity,
            mealedCount = incoming.mealedCount,
            refundCount = incoming.refundCount,
            kdsProcess = incoming.kdsProcess,
            updateBy = incoming.updateBy ?: current.updateBy,
            updateTime = incoming.updateTime ?: current.updateTime
        )
    }

    /**
     * A null id on either side never matches, so such rows always fall through to the incoming
     * row.
     */
    private fun OrderGoodsItemEntity.hasSameIdentity(other: OrderGoodsItemEntity): Boolean =
        id != null && other.id != null && id == other.id &&
            orderId == other.orderId && deptId == other.deptId

    private fun OrderPackageItemEntity.hasSameIdentity(other: OrderPackageItemEntity): Boolean =
        id != null && other.id != null && id == other.id &&
            orderId == other.orderId && deptId == other.deptId

    private fun BigDecimal?.sameValue(other: BigDecimal?): Boolean =
        if (this == null || other == null) this == other else compareTo(other) == 0
}
