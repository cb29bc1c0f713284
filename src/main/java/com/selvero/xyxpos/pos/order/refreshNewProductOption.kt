/*
 * Reloads the option dialog state for a product being added as a new line, using an error state
 * when loading fails.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import java.util.concurrent.CancellationException

internal suspend fun refreshNewProductOption(
    product: StartOrderProductUiState,
    productOptionRepository: OrderProductOptionRepository,
    productOptionState: MutableState<StartOrderProductOptionDialogUiState?>
) {
    val refreshedState = try {
        productOptionRepository.loadOptionState(product)
    } catch (cancelled: CancellationException) {
        // Rethrown so cancelling the coroutine is not shown as a load failure.
        throw cancelled
    } catch (_: Throwable) {
        StartOrderProductOptionDialogUiState(
            product = product,
            errorMessageResId = R.string.pos_product_specifications_failed_to_load
        )
    }
    // Only apply the result if the dialog still shows the same product for a new line.
    val currentState = productOptionState.value
    // A non-null editingItem means the dialog has switched to editing an existing line, so the
    // new-line result is dropped.
    if (
        currentState?.product?.id == product.id &&
        productOptionState.value?.editingItem == null
    ) {
        productOptionState.value = refreshedState
    }
}
