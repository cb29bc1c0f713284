/*
 * Locks an order goods line or package line from splitting only when it has a refund and no
 * remaining quantity; null counts are treated as zero.
 */
package com.selvero.xyxpos.core.data.order

/** 剩余数量不大于零且存在退菜时，锁定分单。*/
fun OrderGoodsItemEntity.isRefundedSplitLocked(): Boolean = isFullyRefundedSplitItem(
    remainingQuantity = operationCount,
    refundCount = refundOperationCount
)

fun OrderPackageItemEntity.isRefundedSplitLocked(): Boolean =
    isFullyRefundedSplitItem(remainingQuantity = quantity, refundCount = refundCount)

fun isFullyRefundedSplitItem(remainingQuantity: Int?, refundCount: Int?): Boolean =
    (refundCount ?: 0) > 0 && (remainingQuantity ?: 0) <= 0
