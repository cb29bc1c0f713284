/*
 * Passes each received payment-result message unchanged to
 * OrderSyncTaskService.handleOrderPaymentResult, which does all of this handler's work.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal object OrderPaymentResultHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        OrderSyncTaskService.handleOrderPaymentResult(message)
    }
}
