/*
 * Immutable display data for one specification row in a multi-inventory list.
 */
package com.selvero.xyxpos.pos.bean.goods

import java.math.BigDecimal

/**
 * Three fields are required; the rest default to false, null or an empty list.
 */
data class GoodsManageMultiInventoryRowUiState(
    val specificationId: Long,
    val specificationName: String,
    val currentCount: BigDecimal,
    val isUnlimited: Boolean = false,
    val supportsDecimal: Boolean = false,
    val priceText: String? = null,
    val originalPriceText: String? = null,
    val discountRate: Int? = null,
    val specificationNameResId: Int? = null,
    val specificationNameArguments: List<String> = emptyList()
)
