/*
 * Thrown when inventory blocks order approval; it carries the status and puts its name in the
 * message.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.order.OrderApproveInventoryStatus

internal class OrderApprovalInventoryBlockedException(
    val inventoryStatus: OrderApproveInventoryStatus,
) : IllegalStateException("ORDER_APPROVAL_INVENTORY_${inventoryStatus.name}")
