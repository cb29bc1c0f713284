/*
 * Carries one payment transaction's sync data; only id, paymentId, shopId, totalFee and status
 * must be passed, the rest default to null.
 */
package com.selvero.xyxpos.core.data.order

data class OrderPaymentTransactionSyncFact(
    val id: Long?,
    val paymentId: Long?,
    val shopId: Long?,
    val totalFee: Long?,
    val status: String?,
    val transactionId: String? = null,
    val channel: String? = null,
    val actualFee: Long? = null,
    val payStatus: String? = null,
    val subMchId: String? = null,
    val createTime: String? = null
)
