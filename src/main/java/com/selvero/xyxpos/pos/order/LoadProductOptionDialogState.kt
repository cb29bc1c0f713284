/*
 * Loads option data for a product whose existing order line is being edited and publishes it to
 * the dialog state, turning a failed load into an error state instead of an exception.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

import java.util.concurrent.CancellationException

internal suspend fun loadProductOptionDialogState(
    product: StartOrderProductUiState,
    item: StartOrderSelectedItemUiState,
    repository: OrderProductOptionRepository,
    productOptionState: MutableState<StartOrderProductOptionDialogUiState?>,
) {
    val optionState = try {
        // The copy ties the loaded state to this line, so reloadProductOptionDialogState, which
        // requires a null editingItem, will not replace it.
        repository.loadOptionState(product)
            .copy(editingItem = item)
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: Throwable) {
        StartOrderProductOptionDialogUiState(
            product = product,
            editingItem = item,
            errorMessageResId = R.string.pos_product_specifications_failed_to_load,
        )
    }

    // Only apply the result if the dialog still edits the same product line.
    val currentState = productOptionState.value
    // If the dialog was closed while loading, currentState is null, the id comparison fails and
    // the result is dropped.
    if (
        currentState?.product?.id == product.id &&
        currentState.editingItem?.lineId == item.lineId
    ) {
        productOptionState.value = optionState
    }
}
