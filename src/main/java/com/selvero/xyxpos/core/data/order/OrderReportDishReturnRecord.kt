/*
 * Carries one dish-return entry of an order report: its order, line and goods, a BigDecimal count
 * and reason.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderReportDishReturnRecord(
    val id: Long?,
    val orderId: Long?,
    val orderDetailId: Long?,
    val orderItemId: Long?,
    val goodsId: Long?,
    val count: BigDecimal?,
    val reason: String?,
    val createBy: String?,
    val createTime: String?,
    val deptId: Long?,
)
