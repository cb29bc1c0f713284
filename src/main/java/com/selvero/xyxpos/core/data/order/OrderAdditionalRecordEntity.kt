package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

// 订单加收实体
data class OrderAdditionalRecordEntity(
    val id: Long?,
    val status: Boolean?,
    val orderId: Long?,
    val additionalId: Long?,
    val additionalName: String?,
    val additionalAmount: BigDecimal?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
)
