/*
 * Item id, quantity and process used to order and cap quantity allocation.
 */
package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import java.math.BigDecimal

data class KdsQuantitySlice(
    val itemId: Long,
    val quantity: BigDecimal,
    val process: OrderGoodsKdsProcess,
)
