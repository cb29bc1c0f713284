package com.selvero.xyxpos.core.data.order

/** 同一本地下单意图的稳定身份。 */
data class PendingOrderCreationIdentity(
    /** core_key_value 中保存该意图的键。 */
    val key: String,
    /** 为该意图预留的订单 ID。 */
    val orderId: Long,
)
