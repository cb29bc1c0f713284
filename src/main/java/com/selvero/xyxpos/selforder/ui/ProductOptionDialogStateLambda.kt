/*
 * Loads the option dialog state for a product from the activity's repository, so callers can hold
 * the loader as a plain suspend function value.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState

private class ProductOptionDialogStateLambda(
    private val activity: SelfOrderActivity,
) : suspend (SelfOrderProductUiState) -> SelfProductOptionDialogUiState {
    override suspend fun invoke(product: SelfOrderProductUiState) = activity.repository.loadProductOptionDialogState(product)
}
