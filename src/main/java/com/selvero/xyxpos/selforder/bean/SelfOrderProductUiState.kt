/*
 * Holds one product's display and ordering data as an immutable value, where only the ids, name,
 * price, price text and image tint must be given.
 */
package com.selvero.xyxpos.selforder.bean

import java.math.BigDecimal

/**
 * As a data class, equality compares every field and a changed state is made with copy().
 * rootCategoryId and targetId default to categoryId and id, so a product built with id 42 and
 * category 7 gets targetId 42 and rootCategoryId 7.
 */
data class SelfOrderProductUiState(
    val id: Long,
    val categoryId: Long,
    val name: String,
    val price: BigDecimal,
    val priceText: String,
    val discountStatus: Boolean? = null,
    val discountRate: Int? = null,
    val rootCategoryId: Long = categoryId,
    val targetId: Long = id,
    val isPackage: Boolean = false,
    val code: String? = null,
    val remark: String? = null,
    val coverUrl: String? = null,
    val imageTintArgb: Long,
    val unitId: Long? = null,
    val unitName: String? = null,
    val stallId: Long? = null,
    val hasSpecification: Boolean = false,
    val hasIngredient: Boolean = false,
    val ingredientLimit: Boolean = false,
    val ingredientMaxCount: Int? = null,
    val hasPractice: Boolean = false,
    val requiredPractice: Boolean = false,
    val practiceMultiple: Boolean = false,
    val minCount: Int = 1,
    val incrementCount: Int = 1,
    val requiresManualSelection: Boolean = false,
    val soldOut: Boolean = false,
    val stockCount: Int? = null,
    val selectedCount: Int = 0,
    val originalPriceText: String? = null,
    val description: String? = null,
)
