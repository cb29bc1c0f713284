/*
 * Carries a practice item's fields as plain values; price may be null, and audit times stay
 * unparsed strings.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderPracticeItemSnapshot(
    val id: Long,
    val name: String,
    val categoryId: Long,
    val categoryName: String?,
    val priceType: String,
    val price: BigDecimal?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
)
