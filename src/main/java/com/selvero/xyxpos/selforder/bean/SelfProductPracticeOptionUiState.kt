/*
 * One practice choice within a named category, with its price as a BigDecimal and in text form;
 * the four audit fields default to null.
 */
package com.selvero.xyxpos.selforder.bean

import java.math.BigDecimal

data class SelfProductPracticeOptionUiState(
    val id: Long,
    val categoryId: Long,
    val categoryName: String,
    val name: String,
    val priceType: String,
    val price: BigDecimal,
    val priceText: String,
    val createBy: String? = null,
    val createTime: String? = null,
    val updateBy: String? = null,
    val updateTime: String? = null
)
