/*
 * Builds the order page state for an order, passing the committed sync bundle in as its snapshot.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBundle

suspend fun OrderPageStateFactory.loadCommittedOrderPageState(
    order: OrderInfoEntity,
    snapshot: OrderSyncBundle,
) = order.toOrderPageUiState(
    committedSnapshot = snapshot
)
