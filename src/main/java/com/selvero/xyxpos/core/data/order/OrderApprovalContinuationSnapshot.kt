package com.selvero.xyxpos.core.data.order

/**
 * 审批恢复快照：保存动作类型、订单类型、子项和套餐。
 */
data class OrderApprovalContinuationSnapshot(
    val actionType: String,
    val orderType: OrderType?,
    val items: List<OrderGoodsItemEntity>,
    val packageItems: List<OrderPackageItemEntity>,
)
