package com.selvero.xyxpos.core.data.payment

/**
 * 支付创建尚未开始时的失败，携带对应订单 id。
 */
class PaymentCreationNotStartedException(
    val orderId: Long,
    cause: Throwable,
) : IllegalStateException("PAYMENT_CREATION_NOT_STARTED", cause)
