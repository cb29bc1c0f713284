/*
 * Holds a payment method name, a refund flag and an optional settling user name.
 */
package com.selvero.xyxpos.core.data.member

data class MemberTransactionPaymentReference(
    val paymentMethodName: String?,
    val isRefund: Boolean,
    val settleUserName: String? = null,
)
