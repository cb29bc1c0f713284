/*
 * Signals that an order under a payment barrier cannot be modified.
 */
package com.selvero.xyxpos.core.data.payment

class OrderPaymentMutationBlockedException(
    val orderId: Long
) : IllegalStateException("订单存在支付租约或未决支付风险，禁止修改: orderId=$orderId")
