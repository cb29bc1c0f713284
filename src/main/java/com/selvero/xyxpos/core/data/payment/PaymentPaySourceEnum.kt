/*
 * Lists payment pay sources, each carrying a string value equal to its constant name.
 */
package com.selvero.xyxpos.core.data.payment

enum class PaymentPaySourceEnum(val value: String) {
    ORDER("ORDER"), RECHARGE("RECHARGE")
}
