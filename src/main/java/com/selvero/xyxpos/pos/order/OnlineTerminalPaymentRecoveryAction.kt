/*
 * Names the two outcomes of recovering an online terminal payment.
 */
package com.selvero.xyxpos.pos.order

internal enum class OnlineTerminalPaymentRecoveryAction {
    COMPLETE_ACTIVE_PAYMENT,
    RETURN_TO_SETTLEMENT
}
