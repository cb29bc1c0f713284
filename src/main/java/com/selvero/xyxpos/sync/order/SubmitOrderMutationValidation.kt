/*
 * Builds a deferred validator. Nothing is checked until the returned lambda runs; each call passes
 * the captured context, callbacks and expected token to the task service.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

internal fun submitOrderMutationValidation(
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    origin: () -> Unit,
    expectedShopToken: ShopDataScopeToken
): () -> Unit =
    {
        OrderSyncTaskService.submitOrderMutationCommandValidate(
            execution = execution,
            validateExecution = validateExecution,
            origin = origin,
            expectedShopToken = expectedShopToken
        )
    }
