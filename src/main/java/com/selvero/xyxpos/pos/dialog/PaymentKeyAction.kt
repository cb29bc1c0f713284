/*
 * Lists the actions a payment keypad key can perform when pressed.
 */
package com.selvero.xyxpos.pos.dialog

internal enum class PaymentKeyAction {
    APPEND,
    CLEAR,
    DELETE
}
