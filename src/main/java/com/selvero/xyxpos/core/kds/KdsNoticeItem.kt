/*
 * Holds one notice item with its process, stall and batch time.
 */
package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import java.math.BigDecimal

/**
 * With no children, KdsNoticePolicy.select scopes the item by its own stallId.
 */
data class KdsNoticeItem(
    val itemId: Long,
    val detailId: Long,
    val name: String,
    val quantity: BigDecimal,
    val process: OrderGoodsKdsProcess,
    val stallId: Long?,
    val batchCreatedAtMillis: Long?,
    val children: List<KdsNoticeChild> = emptyList()
)
