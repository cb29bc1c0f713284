package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import java.util.concurrent.CancellationException

/**
 * 加载某个商品的配置状态。
 *
 * 商品的可选配置，比如规格。
 * 1. 通过 [OrderProductOptionRepository.loadOptionState] 加载该商品的可用选项。
 * 2. 使用 fold 处理成功或失败，成功返回配置状态，失败返回只含商品和错误信息的状态；取消异常继续抛出。
 * 3. 若 productOptionState 当前仍是相同商品且还没有正在编辑的项，
 *    则把新的配置状态写回，让用户选。
 */
internal suspend fun loadProductOptionState(
    product: StartOrderProductUiState,
    repository: OrderProductOptionRepository,
    productOptionState: MutableState<StartOrderProductOptionDialogUiState?>
) {
    val optionState = runCatching {
        repository.loadOptionState(product)
    }.fold(
        onSuccess = { it },
        onFailure = {
            if (it is CancellationException) {
                // runCatching also catches cancellation, so it is rethrown rather than shown as a
                // load error.
                throw it
            }
            StartOrderProductOptionDialogUiState(
                product = product,
                error = R.string.pos_product_specifications_failed_to_load
            )
        }
    )
    val currentState = productOptionState.value
    // A dismissed dialog, a different product, or an item already being edited drops this result,
    // so a late load never overwrites it.
    if (currentState?.product?.id == product.id && currentState?.editingItem == null) {
        productOptionState.value = optionState
    }
}
