/*
 * Holds the fields of a remote payment record, where every field except shopId may be missing, so
 * readers must handle nulls.
 */
package com.selvero.xyxpos.core.data.payment

import java.math.BigDecimal

/**
 * shopId is the only required argument, preShow defaults to false and the rest default to null.
 */
data class RemotePaymentResult(
    val createBy: String? = null,
    val id: Long? = null,
    val orderId: Long? = null,
    val shopId: Long,
    val vipMemId: Long? = null,
    val status: String? = null,
    val payNo: String? = null,
    val code: String? = null,
    val payStatus: PayStatus? = null,
    val totalAmount: BigDecimal? = null,
    val payType: String? = null,
    val qrCode: String? = null,
    val payName: String? = null,
    val payTime: String? = null,
    val transactionId: String? = null,
    val sync: Boolean? = null,
    val preShow: Boolean = false,
)
