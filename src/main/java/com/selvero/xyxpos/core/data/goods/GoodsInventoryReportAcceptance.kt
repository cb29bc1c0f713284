package com.selvero.xyxpos.core.data.goods

/**
 * 报数接受回执，绑定门店、幂等键、响应权限及已接受的目标版本。
 */
data class GoodsInventoryReportAcceptance(
    val shopId: Long,
    val idempotencyKey: String,
    val authority: GoodsInventoryWriteAuthority.ServingMaster,
    val acceptedItems: List<GoodsInventoryAcceptedItemVersion>
)
