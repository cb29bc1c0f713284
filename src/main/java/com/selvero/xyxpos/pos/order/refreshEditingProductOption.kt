/*
 * Reloads the option dialog state for an existing order line and publishes it to the shared dialog
 * state, using an error state when loading fails.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import java.util.concurrent.CancellationException

internal suspend fun refreshEditingProductOption(
    product: StartOrderProductUiState,
    item: StartOrderSelectedItemUiState,
    productOptionRepository: OrderProductOptionRepository,
    productOptionState: MutableState<StartOrderProductOptionDialogUiState?>
) {
    val refreshedState = try {
        // The loaded state gets editingItem set so the dialog stays tied to the line being edited.
        productOptionRepository.loadOptionState(product).copy(editingItem = item)
    } catch (cancelled: CancellationException) {
        // Rethrown so a cancelled coroutine stops rather than showing an error dialog.
        throw cancelled
    } catch (_: Throwable) {
        StartOrderProductOptionDialogUiState(
            product = product,
            editingItem = item,
            errorMessageResId = R.string.pos_product_specifications_failed_to_load
        )
    }
    // Only apply the result if the dialog still shows the same product and line.
    val currentState = productOptionState.value
    // Line ids are checked as well, so a late result never replaces a dialog since reopened for
    // another line of the same product.
    if (
        currentState?.product?.id == product.id &&
        currentState.editingItem?.lineId == item.lineId
    ) {
        productOptionState.value = refreshedState
    }
}
