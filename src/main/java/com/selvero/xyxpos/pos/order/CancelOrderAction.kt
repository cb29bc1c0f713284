package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil

/**
 * 取消整单业务原子动作。
 */
internal suspend fun cancelOrderAction(
    orderId: Long,
    reason: String,
    returnInventory: Boolean,
    printGuestTicket: Boolean,
    cancelPrintKitchen: Boolean,
): Boolean {
    // The boolean from the order utility is returned unchanged. No notices or UI state are touched
    // here.
    return OrderUtil.cancelOrder(
        orderId = orderId,
        reason = reason,
        returnInventory = returnInventory,
        printGuestTicket = printGuestTicket,
        cancelPrintKitchen = cancelPrintKitchen,
    )
}
