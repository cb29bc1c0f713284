/*
 * Holds one snapshot of a self-order menu: category lists, secondary categories keyed by a root
 * id, products, and the selected category and root ids.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.selforder.bean.SelfOrderCategoryUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState

data class SelfOrderMenuData(
    val categories: List<SelfOrderCategoryUiState>,
    val secondaryCategories: List<SelfOrderCategoryUiState>,
    val secondaryCategoriesByRootId: Map<Long, List<SelfOrderCategoryUiState>>,
    val products: List<SelfOrderProductUiState>,
    val selectedCategoryId: Long,
    val selectedRootCategoryId: Long
)
