/*
 * Storage contract for payment-creation attempt records. It covers single and batch updates,
 * inserting a prepared record and discarding a rejected attempt. It also covers lookups by
 * operation id, by remote payment id within a shop, and of an order's pending attempts.
 */
package com.selvero.xyxpos.core.data.payment

interface PaymentCreationIntentPersistence {
    fun update(record: PaymentCreationAttemptRecord)

    fun updateAll(records: List<PaymentCreationAttemptRecord>)

    fun insertPrepared(record: PaymentCreationAttemptRecord)

    fun discardRejected(operationId: String, attemptId: String)

    /** attempt 以 operationId 为 key。 */
    fun loadActive(operationId: String): PaymentCreationAttemptRecord?

    fun loadByRemotePayment(shopId: Long, paymentId: Long): PaymentCreationAttemptRecord?

    /** 只返回同一门店、同一订单下的待恢复 attempt。 */
    fun loadPending(shopId: Long, orderId: Long): List<PaymentCreationAttemptRecord>
}
