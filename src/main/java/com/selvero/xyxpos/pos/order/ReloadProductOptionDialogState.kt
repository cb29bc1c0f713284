/*
 * Reloads option data for the product shown in a dialog that is not editing a line, using the same
 * cancellation handling and error fallback as loadProductOptionDialogState.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState

import java.util.concurrent.CancellationException

internal suspend fun reloadProductOptionDialogState(
    product: StartOrderProductUiState,
    repository: OrderProductOptionRepository,
    productOptionState: MutableState<StartOrderProductOptionDialogUiState?>,
) {
    val optionState = try {
        repository.loadOptionState(product)
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: Throwable) {
        // This fallback leaves editingItem unset, so it still satisfies the null editingItem check
        // below.
        StartOrderProductOptionDialogUiState(
            product = product,
            errorMessageResId = R.string.pos_product_specifications_failed_to_load,
        )
    }

    // Only apply the result if the dialog still shows this product and is not editing a line.
    val currentState = productOptionState.value
    // For example, if the user opened an existing line for editing while this load ran,
    // editingItem is now set and the reloaded state is discarded.
    if (
        currentState?.product?.id == product.id &&
        productOptionState.value?.editingItem == null
    ) {
        productOptionState.value = optionState
    }
}
