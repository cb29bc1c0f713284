/*
 * Holds one self-order cart line's display and pricing data as an immutable value, plus a summary
 * of the options chosen for it.
 */
package com.selvero.xyxpos.selforder.bean

import java.math.BigDecimal

/**
 * Defaults are read only at construction: baseUnitPrice, originalUnitPrice and targetId copy
 * unitPrice or productId then. A later copy() that changes unitPrice keeps the old base and
 * original prices. totalPriceText has no default and must always be given.
 */
data class SelfOrderCartItemUiState(
    val lineId: String,
    val productId: Long,
    val name: String,
    val count: Int,
    val unitPrice: BigDecimal,
    val baseUnitPrice: BigDecimal = unitPrice,
    val specId: Long? = null,
    val specText: String? = null,
    val practiceText: String? = null,
    val ingredientText: String? = null,
    val practiceAmount: BigDecimal? = null,
    val ingredientAmount: BigDecimal? = null,
    val coverUrl: String? = null,
    val targetId: Long = productId,
    val isPackage: Boolean = false,
    val stockCount: Int? = null,
    val stockInsufficient: Boolean = false,
    val ingredientCountsById: Map<Long, Int> = emptyMap(),
    val ingredientStockCountsById: Map<Long, Int> = emptyMap(),
    val packageItemsText: String? = null,
    val packageItems: List<SelfPackageContentUiState> = emptyList(),

    val totalPriceText: String,
    val originalUnitPrice: BigDecimal = unitPrice,
    val originalTotalPriceText: String? = null,
    val practiceItemsJson: String? = null,
    val ingredientItemsJson: String? = null
) {
    /**
     * Rebuilt on every read. Null or blank parts are skipped and the rest are joined with " / ".
     * For example, spec "Large", a blank practice and ingredient "Cheese" give "Large / Cheese".
     * With no parts it is an empty string.
     */
    val optionSummary: String
        get() = listOf(
            specText.takeIf { it.isNullOrBlank().not() },
            practiceText.takeIf { it.isNullOrBlank().not() },
            ingredientText.takeIf { it.isNullOrBlank().not() },
            packageItemsText.takeIf { it.isNullOrBlank().not() }
        ).filterNotNull().joinToString(" / ")
}
