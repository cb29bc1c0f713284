/*
 * Reports a missing remote payment identity for an order, using ERROR_CODE as the exception
 * message.
 */
package com.selvero.xyxpos.core.data.payment

/**
 * 支付创建缺少远端支付身份时抛出的异常。
 */
class PaymentCreationRemoteIdentityException(
    val orderId: Long,
) : IllegalStateException(ERROR_CODE) {
    companion object {
        const val ERROR_CODE: String = "PAYMENT_CREATION_REMOTE_IDENTITY_MISSING"
    }
}
