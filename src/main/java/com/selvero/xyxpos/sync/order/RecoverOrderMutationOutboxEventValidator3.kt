/*
 * Function object that passes its captured context, check and shop token to
 * recoverOrderMutationOutboxEventValidate when invoked.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

internal class RecoverOrderMutationOutboxEventValidator3(
    private val execution: CoroutineContext,
    private val validateExecution: () -> Unit,
    private val expectedShopToken: ShopDataScopeToken,
) : () -> Unit {
    /**
     * Nothing is cached between calls.
     */
    override fun invoke() =
        OrderSyncTaskService.recoverOrderMutationOutboxEventValidate(execution, validateExecution, expectedShopToken)
}
