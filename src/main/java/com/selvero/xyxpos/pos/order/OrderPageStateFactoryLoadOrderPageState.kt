/*
 * Converts the given order entity to page state without a committed snapshot.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderInfoEntity

suspend fun OrderPageStateFactory.loadOrderPageState(
    order: OrderInfoEntity,
) = order.toOrderPageUiState()
