package com.selvero.xyxpos.core.data.payment

/**
 * 远程支付已经创建，但随后的本地状态确认失败。
 */
class RemotePaymentCreatedLocalStateException(
    val orderId: Long,
    val paymentId: Long?,
    cause: Throwable,
) : IllegalStateException("REMOTE_PAYMENT_CREATED_LOCAL_STATE_PENDING", cause)
