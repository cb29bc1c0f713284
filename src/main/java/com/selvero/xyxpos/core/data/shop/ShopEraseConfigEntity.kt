package com.selvero.xyxpos.core.data.shop

import java.math.BigDecimal

/** 店铺抹零配置。 */
data class ShopEraseConfigEntity(
    val id: Long,
    val enabled: Boolean?,
    val rule: String?,
    val name: String?,
    val precision: BigDecimal?,
    val autoEnabled: Boolean?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?
)
