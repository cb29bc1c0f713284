/*
 * Holds one practice record; id, name, categoryId and priceType are required, while price and the
 * audit fields may be null.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsPracticeEntity(
    val id: Long,
    val name: String,
    val categoryId: Long,
    val categoryName: String?,
    val priceType: String,
    val price: BigDecimal?,
    val status: Boolean?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?
)
