/*
 * Builds the parameter map for a manual payment flow on one order in one shop.
 */
package com.selvero.xyxpos.core.data.payment

/**
 * Cashier 支付入口策略。
 */
object ReceptionPaymentPolicy {
    fun manualFlowParameters(
        orderId: Long,
        shopId: Long,
    ): Map<String, Any> {
        // Zero or negative ids throw IllegalArgumentException.
        require(orderId > 0L && shopId > 0L)
        return linkedMapOf(
            "id" to orderId,
            "deptId" to shopId,
            // Settlement is not triggered automatically.
            "autoSettle" to false,
        )
    }
}
