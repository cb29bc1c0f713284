/*
 * Wraps the payment-result source check as a no-argument function, so callers can pass the
 * captured context, manager and expected shop token as a callback.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

import kotlin.coroutines.CoroutineContext

/**
 * 重新校验支付结果消息的来源。
 */
internal class PaymentResultSourceValidation(
    private val execution: CoroutineContext,
    private val manager: MasterSlaveSyncManager,
    private val expectedShopToken: ShopDataScopeToken,
) : () -> Unit {
    override fun invoke() {
        OrderSyncTaskService.validateSource(execution, manager, expectedShopToken)
    }
}
