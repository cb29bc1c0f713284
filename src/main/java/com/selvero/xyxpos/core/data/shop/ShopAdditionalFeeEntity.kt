/*
 * Immutable record of one shop additional fee; only id is required, and every other field,
 * including the BigDecimal amounts and flags, may be null.
 */
package com.selvero.xyxpos.core.data.shop

import java.math.BigDecimal

data class ShopAdditionalFeeEntity(
    val id: Long,
    val name: String?,
    val paymentType: String?,
    val paymentValue: BigDecimal?,
    val applicableType: String?,
    val status: Boolean?,
    val feeLimit: BigDecimal?,
    val chargeType: String?,
    val purchasesOver: BigDecimal?,
    val gst: Boolean?,
    val service: Boolean?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val 费用: BigDecimal?,
)
