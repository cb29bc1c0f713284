/*
 * Holds one cancellation's order id, reason and three flags, and on invocation passes them
 * unchanged to OrderUtil.cancelOrder, returning its Boolean result.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil
import kotlinx.coroutines.CoroutineScope

/**
 * 调用 OrderUtil 取消订单，返回是否取消成功。
 */
internal class CancelOrderSuccessAction(
    private val orderId: Long?,
    private val reason: String,
    private val returnInventory: Boolean,
    private val printGuestTicket: Boolean,
    private val cancelPrintKitchen: Boolean
) {
    suspend operator fun CoroutineScope.invoke(): Boolean {
        // The orderId must be set before invoking, because a null value throws here instead of
        // returning false.
        return OrderUtil.cancelOrder(
            orderId!!,
            reason,
            returnInventory,
            printGuestTicket,
            cancelPrintKitchen
        )
    }
}
