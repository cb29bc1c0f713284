package com.selvero.xyxpos.pos.orderlist

/**
 * 详情开始远程读取时获取的订单修订快照，只有修订仍匹配时才允许写入详情缓存。
 */
data class StoreOrderDetailRevisionToken(
    val shopId: Long,
    val orderId: Long,
    val revision: Long,
    val presentationRevision: Long
)
