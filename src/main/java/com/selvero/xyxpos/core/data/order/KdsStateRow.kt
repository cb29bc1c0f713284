package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * 订单明细的 KDS 状态快照。
 */
data class KdsStateRow(
    val itemId: Long,
    val quantity: BigDecimal,
    val process: String,
    val changedAt: String,
    val operatorName: String?,
    /** 未设置时为空串。 */
    val completedEventId: String = "",
    /** 未设置时为空串。 */
    val pickupReadyAt: String = "",
)
