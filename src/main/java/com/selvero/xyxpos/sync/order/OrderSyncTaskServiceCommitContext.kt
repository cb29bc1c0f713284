/*
 * Builds a lambda that, whenever it is called, reruns validate with the captured coroutine
 * context, execution check and expected shop token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

    internal fun OrderSyncTaskService.commitContextValidation(
        execution: CoroutineContext,
        validateExecution: () -> Unit,
        expectedShopToken: ShopDataScopeToken
    ): () -> Unit = {
        validate(execution, validateExecution, expectedShopToken)
    }
