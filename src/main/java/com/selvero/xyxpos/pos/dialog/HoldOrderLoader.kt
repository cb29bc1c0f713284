/*
 * Reads hold orders from a new local repository and returns them newest first by createTime.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.core.data.order.HoldOrderEntity
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository

internal fun loadHoldOrders(): List<HoldOrderEntity> =
    LocalTableOrderRepository()
        .getHoldOrders()
        .sortedByDescending { it.createTime }
