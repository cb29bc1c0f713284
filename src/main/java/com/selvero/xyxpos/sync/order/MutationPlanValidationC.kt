/*
 * Wraps OrderSyncTaskService.validate with a fixed coroutine context, execution validator and
 * expected shop token as a no-argument function.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlin.coroutines.CoroutineContext

private class MutationPlanValidationC(
    private val execution: CoroutineContext,
    private val validateExecution: () -> Unit,
    private val expectedShopToken: ShopDataScopeToken,
) : () -> Unit {
    /**
     * Validation runs on every invoke, not at construction time.
     */
    override fun invoke() {
        OrderSyncTaskService.validate(
            execution,
            validateExecution,
            expectedShopToken,
        )
    }
}
