package com.selvero.xyxpos.core.data.order

/** Consumes the payment commit authority in the current transaction. */
interface OrderPaymentCommitAuthorityConsumer {
    /**
     * Called while the caller's transaction is already open.
     */
    fun consumeInCurrentTransaction(
        shopId: Long,
        sourceSn: String,
        input: OrderPaymentCommitInput
    ): Boolean
}
