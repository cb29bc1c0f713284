/*
 * Signals a creation-intent conflict; the message is always ERROR_CODE, and orderId identifies the
 * order.
 */
package com.selvero.xyxpos.core.data.payment

/**
 * 支付创建意图冲突时抛出，携带发生冲突的 [orderId]。
 */
class PaymentCreationIntentConflictException(
    val orderId: Long,
) : IllegalStateException(ERROR_CODE) {
    companion object {
        const val ERROR_CODE: String = "PAYMENT_CREATION_INTENT_CONFLICT"
    }
}
