/*
 * Runs a product option dialog's state: open shows a loading state and starts a load, refresh
 * re-matches the open product by id in a new product list, and close cancels any load and clears
 * the state. Each load runs in its own job and tags itself with requestVersion and the current
 * shop scope token. Its result is applied on the main dispatcher only if both still match, so only
 * the newest request can change state.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class SelfProductOptionDialogController(
    private val scope: CoroutineScope,
    private val load: suspend (SelfOrderProductUiState) -> SelfProductOptionDialogUiState,
    private val specificationCounts: (Long) -> Map<Long, Int>,
    private val ingredientCounts: () -> Map<Long, Int>,
    private val failureMessage: () -> String,
    private val unavailableMessage: () -> String,
) {
    /**
     * Null means the dialog is closed.
     */
    var state by mutableStateOf<SelfProductOptionDialogUiState?>(null)
        private set
    private var loadJob: Job? = null
    /**
     * Each cancelLoad raises this. Example: open moves it 0→1 and its job keeps 1; a refresh moves
     * it to 2, so the first job's result is dropped.
     */
    private var requestVersion: Long = 0L

    fun open(product: SelfOrderProductUiState) {
        loadLatest(
            SelfProductOptionDialogUiState(
                product = product,
                loading = true,
            )
        )
    }

    fun refresh(products: List<SelfOrderProductUiState>) {
        // With the dialog closed there is nothing to refresh.
        val current = state ?: return
        val product = products.find { it.id == current.product.id }
        if (product == null) {
            // The pending load is cancelled so it cannot replace the unavailable error, and the
            // last known product stays shown.
            cancelLoad()
            state = current.copy(loading = false, errorMessage = unavailableMessage())
        } else {
            loadLatest(current.copy(product = product, loading = true, errorMessage = null))
        }
    }

    fun close() {
        cancelLoad()
        // The version bump in cancelLoad means a job that has already finished loading cannot
        // reopen the dialog.
        state = null
    }

    private fun cancelLoad() {
        requestVersion += 1L
        loadJob?.cancel()
        loadJob = null
    }

    private fun loadLatest(loadingState: SelfProductOptionDialogUiState) {
        cancelLoad()
        val version = requestVersion
        // Captured before launch so the result is checked against the scope that was active when
        // the request began.
        val scopeToken = ShopDataScope.captureToken()
        state = loadingState
        loadJob = scope.launchIsolated {
            // Cancellation must propagate; every other failure becomes an error state.
            val result = try {
                Result.success(load(loadingState.product))
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                Result.failure(error)
            }
            val nextState = result.getOrElse { error ->
                CoreLogger.e(
                    "SelfProductOption",
                    "商品配置读取失败 productId=${loadingState.product.id} source=$scopeToken",
                    error,
                )
                loadingState.copy(
                    loading = false,
                    errorMessage = failureMessage(),
                )
            }
            withContext(Dispatchers.Main.immediate) {
                // Drop results from superseded requests or a different shop scope.
                if (version == requestVersion && scopeToken == ShopDataScope.captureToken()) {
                    // Cart counts are read when the result is applied, on success or failure, so
                    // they match the cart at that moment.
                    state = nextState.copy(
                        cartCountBySpecificationId = specificationCounts(nextState.product.id),
                        cartIngredientCountById = ingredientCounts(),
                    )
                }
            }
        }
    }

}
