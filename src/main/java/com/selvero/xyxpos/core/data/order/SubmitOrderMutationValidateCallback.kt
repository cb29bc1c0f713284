package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

/**
 * Re-validates the execution context and the expected shop token of an order
 * mutation submission.
 */
private class SubmitOrderMutationValidateCallback(
    private val execution: CoroutineContext,
    private val validateExecution: () -> Unit,
    private val expectedShopToken: ShopDataScopeToken
) : () -> Unit {
    override fun invoke() {
        // This wraps the same check the actor runs before and after resolving, so it can be
        // deferred as a plain function.
        OrderSyncBridge.validateOrderMutationSubmission(
            execution,
            validateExecution,
            expectedShopToken
        )
    }
}
