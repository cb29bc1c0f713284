/*
 * Looks up the order for a desk through OrderUtil's repository and passes on its nullable result.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderInfoEntity

fun loadOrder(deskId: Long): OrderInfoEntity? =
    OrderUtil.repository.loadOrder(deskId)
