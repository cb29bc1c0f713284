package com.selvero.xyxpos.pos.dialog

/**
 * APPEND is the default action for a PaymentKey.
 */
private enum class PaymentKeyAction {
    APPEND,
    CLEAR,
    DELETE
}
