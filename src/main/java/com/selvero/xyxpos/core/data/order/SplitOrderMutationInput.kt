/*
 * Describes one target order of a split request and checks the whole request before it is applied.
 */
package com.selvero.xyxpos.core.data.order

data class SplitOrderMutationInput(
    val orderId: Long?,
    val baseRevision: Int?,
    val goodsItemIds: List<Long>,
    val packageItemIds: List<Long>,
    val retainPrimaryOrder: Boolean
)

fun requireValidSplitOrderInput(input: List<SplitOrderMutationInput>, primaryId: Long) {
    /**
     * A split needs at least two targets, and exactly one of them keeps the primary order.
     */
    require(input.size >= 2 && input.count { it.retainPrimaryOrder } == 1)
    require(input.single { it.retainPrimaryOrder }.orderId == primaryId)
    require(input.mapNotNull(SplitOrderMutationInput::orderId).let { ids -> ids.distinct().size == ids.size })
    require(
        input.all {
            (it.orderId ?: 1L) > 0L &&
                (it.orderId == null) == (it.baseRevision == null) &&
                (it.baseRevision ?: 0) >= 0 &&
                (it.orderId != null || it.goodsItemIds.isNotEmpty() || it.packageItemIds.isNotEmpty())
        }
    )
    val goodsIds = input.flatMap(SplitOrderMutationInput::goodsItemIds)
    val packageIds = input.flatMap(SplitOrderMutationInput::packageItemIds)
    /**
     * Item ids must be positive and unique across all targets, so each item goes to one order
     * only.
     */
    require(listOf(goodsIds, packageIds).all { ids -> ids.all { it > 0L } && ids.distinct().size == ids.size })
}
