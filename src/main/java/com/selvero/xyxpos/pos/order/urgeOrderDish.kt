/*
 * Urges an order's dish on the IO dispatcher, returning false without any call when the order id
 * is null.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun urgeOrderDish(orderId: Long?): Boolean {
    val safeOrderId = orderId ?: return false
    return withContext(Dispatchers.IO) {
        OrderUtil.urgeDish(safeOrderId)
    }
}
