/*
 * Packs the arguments for an order mutation command validation into a no-argument function object,
 * so the check can be handed around and run later.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

internal class SubmitOrderMutationCommandValidation(
    private val execution: CoroutineContext,
    private val validateExecution: () -> Unit,
    private val origin: () -> Unit,
    private val expectedShopToken: ShopDataScopeToken,
) : () -> Unit {
    /**
     * Each call reruns the validation with the captured execution context, callbacks and expected
     * shop token, and caches nothing between calls.
     */
    override fun invoke() {
        OrderSyncTaskService.submitOrderMutationCommandValidate(
            execution,
            validateExecution,
            origin,
            expectedShopToken,
        )
    }
}
