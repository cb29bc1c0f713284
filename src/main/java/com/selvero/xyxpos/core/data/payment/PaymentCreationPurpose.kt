/*
 * Names the reasons a payment is created, and each value string equals its constant's name.
 */
package com.selvero.xyxpos.core.data.payment

enum class PaymentCreationPurpose(val value: String) {
    ORDER_CHECKOUT("ORDER_CHECKOUT"),
    QRIS_REPLACEMENT("QRIS_REPLACEMENT"),
    MEMBER_RECHARGE("MEMBER_RECHARGE"),
}
