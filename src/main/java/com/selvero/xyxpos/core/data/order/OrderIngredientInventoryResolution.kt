/*
 * Parsed ingredient selections plus raw text of entries that failed parsing.
 */
package com.selvero.xyxpos.core.data.order

internal data class OrderIngredientInventoryResolution(
    val selections: List<OrderIngredientInventorySelection>,
    val unresolved: List<String> = emptyList()
)
