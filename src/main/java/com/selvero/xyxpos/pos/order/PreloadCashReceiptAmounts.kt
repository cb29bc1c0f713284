/*
 * Warms the cached cash-receipt amounts, logging and swallowing any failure except cancellation.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.shop.ShopCashDenominationRepository
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

suspend fun preloadCashReceiptAmounts() {
    // runCatching also catches cancellation, so onFailure rethrows it to keep coroutine
    // cancellation working.
    runCatching {
        ShopCashDenominationRepository.loadCachedCashReceiptAmounts()
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        CoreLogger.w(
            "mPayment",
            "预热现金预设面值失败，现金弹框将按空列表展示 error=${throwable.message.orEmpty()}"
        )
    }
}
