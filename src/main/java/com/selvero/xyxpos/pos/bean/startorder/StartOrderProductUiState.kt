/*
 * Holds one product's prices, option flags, stock count and package children as an immutable
 * value, with two flags derived from those fields on every read.
 */
package com.selvero.xyxpos.pos.bean.startorder

import com.selvero.xyxpos.pos.bean.order.OrderPackageChildUiState
import java.math.BigDecimal

/**
 * Defaults chain to earlier parameters: originalUnitPrice copies unitPrice and targetId copies id
 * unless passed, and availableCount starts at -1.
 */
data class StartOrderProductUiState(
    val id: Long,
    val categoryId: Long,
    val name: String,
    val unitPrice: BigDecimal,
    val priceText: String,
    val unitText: String? = null,
    val specText: String? = null,
    val practiceText: String? = null,
    val ingredientText: String? = null,
    val remarkText: String? = null,
    val imageTintArgb: Long,
    val description: String? = null,
    val originalUnitPrice: BigDecimal = unitPrice,
    val originalPriceText: String? = null,
    val discountStatus: Boolean = false,
    val discountRate: Int? = null,
    val coverUrl: String? = null,
    val availableCount: BigDecimal = BigDecimal.ONE.negate(),
    val code: String? = null,
    val unitId: Long? = null,
    val stallId: Long? = null,
    val hasSpecification: Boolean = false,
    val hasIngredient: Boolean = false,
    val ingredientLimit: Boolean = false,
    val ingredientMaxCount: Int? = null,
    val hasPractice: Boolean = false,
    val requiredPractice: Boolean = false,
    val practiceMultiple: Boolean = false,
    val weightDishes: Boolean = false,
    val minCount: Int = 1,
    val incrementCount: Int = 1,
    val isPackage: Boolean = false,
    val targetId: Long = id,
    val packageItemsJson: String? = null,
    val packageChildren: List<OrderPackageChildUiState> = emptyList()
) {
    /**
     * True when any of the specification, ingredient or practice flags is set; requiredPractice or
     * ingredientLimit alone leave it false.
     */
    val requiresOptionDialog: Boolean
        get() = hasSpecification || hasIngredient || hasPractice

    /**
     * Only exactly zero counts, and signum ignores scale, so 0.00 is sold out while the default -1
     * or any positive count is not.
     */
    val isSoldOut: Boolean
        get() = availableCount.signum() == 0
}
