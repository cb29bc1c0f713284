package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

/**
 * 把执行校验函数连同其参数包装成无参回调。
 */
private fun orderSyncTaskServiceSendOrderMutationPlanAndAwaitCommitSent1(
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    expectedShopToken: ShopDataScopeToken,
    validate: (CoroutineContext, () -> Unit, ShopDataScopeToken) -> Unit,
): () -> Unit = {
    validate(execution, validateExecution, expectedShopToken)
}
