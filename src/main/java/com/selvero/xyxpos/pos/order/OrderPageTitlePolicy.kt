/*
 * Picks the order page title from the desk name or take number according to order type. When both
 * are blank, it falls back to "# " plus the last six characters of the order serial or id.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderType

/**
 * 订单页标题策略，只处理页面展示标题
 */
object OrderPageTitlePolicy {
    fun resolve(
        orderType: String?,
        deskName: String?,
        takeNo: String?,
        orderSn: String?,
        orderId: Long?,
    ): String {
        val deskTitle = deskName.orEmpty().trim()
        val takeNoTitle = takeNo.orEmpty().trim()
        val type = OrderType.fromValue(orderType)
        // A dine-in or unknown type prefers the desk name, then the take number. No-table and
        // take-out orders use only the take number.
        val displayTitle = when (type) {
            null, OrderType.DINE_IN -> deskTitle.ifBlank { takeNoTitle }
            OrderType.NO_TABLE_IN, OrderType.TAKE_OUT -> takeNoTitle
        }
        return displayTitle.ifBlank { resolveOrderTail(orderSn, orderId) }
    }

    private fun resolveOrderTail(orderSn: String?, orderId: Long?): String {
        val source = orderSn.orEmpty().trim().ifBlank { orderId?.toString().orEmpty() }
        // For example, serial "ABC1234567" gives "# 234567", id 42 with no serial gives "# 42",
        // and neither gives an empty title.
        val tail = source.takeLast(6)
        return tail.takeIf { it.isNotBlank() }?.let { "# $it" }.orEmpty()
    }
}
