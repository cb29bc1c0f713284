/*
 * Immutable snapshot of the self-order screen holding menu, cart, selection and totals; the
 * getters below recompute their flags from these fields on every access.
 */
package com.selvero.xyxpos.selforder.bean

import java.math.BigDecimal

data class SelfOrderScreenUiState(
    val mode: SelfOrderMode,
    val shopName: String = "",
    val shopLogoUrl: String = "",
    val member: SelfOrderMemberUiState? = null,
    val categories: List<SelfOrderCategoryUiState>,
    val secondaryCategories: List<SelfOrderCategoryUiState> = emptyList(),
    val products: List<SelfOrderProductUiState>,
    val cartItems: List<SelfOrderCartItemUiState>,
    val selectedCartLineIds: Set<String> = emptySet(),
    val totalCount: Int,
    val totalAmount: BigDecimal,
    val totalAmountText: String,
    val preparingConfirmation: Boolean = false,
    val submitting: Boolean = false,
    val menuErrorMessage: String? = null,
    val contentReady: Boolean = true
) {
    val hasInsufficientStock: Boolean
        get() = cartItems.any { it.stockInsufficient }

    /**
     * Submitting needs a positive count, no stock-short line, and neither step in progress; for
     * example, totalCount 2 with submitting true gives false.
     */
    val canSubmit: Boolean
        get() = totalCount > 0 &&
            !hasInsufficientStock &&
            !preparingConfirmation &&
            !submitting

    val hasSelectedCartItems: Boolean
        get() = selectedCartLineIds.isNotEmpty()

    /**
     * Compares sizes only, not the ids themselves, and an empty cart never counts as all selected.
     */
    val allCartItemsSelected: Boolean
        get() = cartItems.isNotEmpty() && selectedCartLineIds.size == cartItems.size
}
