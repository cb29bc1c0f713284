/*
 * Holds display data for one ingredient option; by default inventoryCount is minus one with
 * isUnlimitedInventory true, and configuredMaxCount and image are null.
 */
package com.selvero.xyxpos.pos.bean.startorder

import java.math.BigDecimal

data class StartOrderIngredientOptionUiState(
    val id: Long,
    val relationId: Long,
    val categoryId: Long,
    val categoryName: String,
    val name: String,
    val price: BigDecimal,
    val priceText: String,
    val maxCount: Int,
    val inventoryCount: BigDecimal = BigDecimal.ONE.negate(),
    val isUnlimitedInventory: Boolean = true,
    val configuredMaxCount: Int? = null,
    val image: String? = null
)
