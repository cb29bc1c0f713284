/*
 * Holds one payment transaction record linked to its payment by paymentId, with fees as Long
 * values and times as strings.
 */
package com.selvero.xyxpos.core.data.order

data class OrderPaymentTransactionEntity(
    val id: Long?,
    val paymentId: Long?,

    val transactionId: String?,
    val channel: String?,
    val transactionState: String?,
    val payStatus: String?,
    val codeUrl: String?,
    val payAppName: String?,
    val callbackMsg: String?,

    val actualFee: Long?,
    val totalFee: Long?,
    val subMchId: String?,
    val createTime: String?,
    val updateTime: String?,
    val deptId: Long? = null
)
