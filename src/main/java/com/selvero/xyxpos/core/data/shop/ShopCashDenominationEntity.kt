/*
 * A shop cash denomination record: amount, scenes string, sort order, department and creation
 * fields.
 */
package com.selvero.xyxpos.core.data.shop

import java.math.BigDecimal

data class ShopCashDenominationEntity(
    val id: Long,
    val amount: BigDecimal?,
    val scenes: String?,
    val sortOrder: Int?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?
)
