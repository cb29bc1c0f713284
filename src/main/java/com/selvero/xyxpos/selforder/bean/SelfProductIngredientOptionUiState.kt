/*
 * Describes one product ingredient option with its category, numeric and text price, count limits
 * and stock state.
 */
package com.selvero.xyxpos.selforder.bean

import java.math.BigDecimal

/**
 * Nullable fields default to null and soldOut defaults to false.
 */
data class SelfProductIngredientOptionUiState(
    val id: Long,
    val relationId: Long,
    val categoryId: Long,
    val categoryName: String,
    val name: String,
    val price: BigDecimal,
    val priceText: String,
    val maxCount: Int,
    val coverUrl: String? = null,
    val soldOut: Boolean = false,
    val stockCount: Int? = null,
    val configuredMaxCount: Int? = null,
    val image: String? = null
)
