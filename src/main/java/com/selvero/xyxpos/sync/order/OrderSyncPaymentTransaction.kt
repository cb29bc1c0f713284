/*
 * Holds one payment transaction record as an immutable value; only id and paymentId are required,
 * and every other field may be null.
 */
package com.selvero.xyxpos.sync.order

/**
 * As a data class, equals, hashCode and copy cover all fifteen fields, and both timestamps are
 * kept as strings.
 */
data class OrderSyncPaymentTransaction(
    val id: Long,
    val paymentId: Long,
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
    val deptId: Long?,

)
