/*
 * Chooses the short source label shown on a kitchen order from its order type, then falls back
 * through the other identifiers.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.OrderType

/**
 * KDS 订单来源标识按照订单类型取展示来源，为空时依次退回订单号、订单 ID 和 "--"。
 */
object KdsOrderSourceLabelPolicy {

    fun resolve(
        orderType: String?,
        deskName: String?,
        takeNo: String?,
        orderSn: String?,
        orderId: Long?
    ): String {
        val normalizedDeskNum = deskName.orEmpty().trim()
        val normalizedTakeNo = takeNo.orEmpty().trim()
        val normalizedOrderSn = orderSn.orEmpty().trim()
        // Example: a dine-in order with a blank desk name and orderSn A12 shows A12. A type that
        // fromValue maps to null starts from an empty label.
        val sourceTypeLabel = when (OrderType.fromValue(orderType)) {
            OrderType.DINE_IN -> normalizedDeskNum
            OrderType.TAKE_OUT, OrderType.NO_TABLE_IN -> normalizedTakeNo
            null -> ""
        }
        return sourceTypeLabel.ifEmpty { normalizedOrderSn }
            .ifEmpty { orderId?.toString().orEmpty() }
            .ifEmpty { "--" }
    }
}
