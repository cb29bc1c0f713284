/*
 * Holds one tax line of an order; every field is nullable, so readers must handle missing values.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderTaxRecordEntity(
    val id: Long?,
    val status: Boolean?,
    val orderId: Long?,
    val taxId: Long?,
    val taxName: String?,
    val taxAmount: BigDecimal?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
)
