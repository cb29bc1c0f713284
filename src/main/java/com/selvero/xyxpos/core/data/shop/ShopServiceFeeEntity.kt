/*
 * Holds one shop service-fee record, where every field apart from id is nullable, including rate
 * and amount.
 */
package com.selvero.xyxpos.core.data.shop

import java.math.BigDecimal

data class ShopServiceFeeEntity(
    val id: Long,
    val status: Boolean?,
    val rate: BigDecimal?,
    val take: Boolean?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val amount: BigDecimal?
)
