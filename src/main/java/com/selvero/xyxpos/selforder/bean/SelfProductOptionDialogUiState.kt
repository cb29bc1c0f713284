/*
 * Holds the state of a product option dialog: the product, its specification, practice, ingredient
 * and package choices, cart counts keyed by specification or ingredient id, and loading and error
 * flags. Every field except product has a default, so only the product is needed to build it.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfProductOptionDialogUiState(
    val product: SelfOrderProductUiState,
    val specifications: List<SelfProductSpecificationOptionUiState> = emptyList(),
    val practices: List<SelfProductPracticeOptionUiState> = emptyList(),
    val ingredients: List<SelfProductIngredientOptionUiState> = emptyList(),
    val packageItems: List<SelfPackageContentUiState> = emptyList(),
    val cartCountBySpecificationId: Map<Long, Int> = emptyMap(),
    val cartIngredientCountById: Map<Long, Int> = emptyMap(),
    val loading: Boolean = false,
    val errorMessage: String? = null
)
