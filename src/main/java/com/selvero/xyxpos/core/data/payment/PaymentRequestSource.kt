/*
 * Enumerates payment request origins; each value string equals its constant name.
 */
package com.selvero.xyxpos.core.data.payment

enum class PaymentRequestSource(val value: String) {
    POS("POS"),
    H5("H5"),
    SELF("SELF"),
    WEB("WEB")
}
