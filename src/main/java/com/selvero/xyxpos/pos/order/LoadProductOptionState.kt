/*
 * Loads a product's option data from the repository and publishes it into a dialog state holder.
 * Ordinary failures become a state that carries an error message, while coroutine cancellation is
 * passed on.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import java.util.concurrent.CancellationException

/**
 * 安全加载商品规格信息。
 *
 * 成功时更新 productOptionState（如果仍可用），失败时改用带错误提示的状态，取消异常会继续抛出。
 */
internal suspend fun loadProductOptionState(
    product: StartOrderProductUiState,
    repository: OrderProductOptionRepository,
    productOptionState: MutableState<StartOrderProductOptionDialogUiState?>
) {
    val result = runCatching {
        repository.loadOptionState(product)
    }
    val optionState = result.getOrElse { throwable ->
        if (throwable is CancellationException) throw throwable
        StartOrderProductOptionDialogUiState(
            product = product,
            errorMessageResId = R.string.pos_product_specifications_failed_to_load
        )
    }

    // 只在当前商品仍是目标商品且没有正在编辑时才更新
    val existingState = productOptionState.value
    // A null current state also returns here, because null never equals product.id, so a result
    // for a closed or switched dialog, or one being edited, is dropped.
    if (existingState?.product?.id != product.id || productOptionState.value?.editingItem != null) {
        return
    }

    productOptionState.value = optionState
}
