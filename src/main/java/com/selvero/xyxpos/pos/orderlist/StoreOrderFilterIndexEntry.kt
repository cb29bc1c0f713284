package com.selvero.xyxpos.pos.orderlist

/**
 * 单个订单的搜索文本和结算时间（毫秒）。
 */
internal data class StoreOrderFilterIndexEntry(
    val extendedSearchText: String,
    val settlementTimeFilterMillis: Long?
)
