/*
 * Fetches the terminal session for one order payment and hands it back through a shared Ref cell,
 * so the caller reads it from the cell afterwards.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.payment.OrderPaymentTerminalSession
import kotlin.jvm.internal.Ref

private suspend fun captureTerminalSession(
    terminalSession: Ref.ObjectRef<OrderPaymentTerminalSession?>,
    orderId: Long,
    targetPaymentId: Long,
    token: ShopDataScopeToken
) {
    // Replaces whatever the cell held before this call.
    terminalSession.element = OrderSyncTaskService.captureOrderPaymentTerminalSession(
        orderId = orderId,
        paymentId = targetPaymentId,
        token = token
    )
}
