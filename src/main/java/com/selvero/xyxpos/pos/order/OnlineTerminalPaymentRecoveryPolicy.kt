/*
 * Maps a QRIS terminal result to a recovery action: only PAID completes the active payment, and
 * every other result returns to settlement.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult

internal fun resolveOnlineTerminalPaymentRecoveryAction(
    result: QrisPaymentTerminalResult
): OnlineTerminalPaymentRecoveryAction {
    return if (result == QrisPaymentTerminalResult.PAID) {
        OnlineTerminalPaymentRecoveryAction.COMPLETE_ACTIVE_PAYMENT
    } else {
        OnlineTerminalPaymentRecoveryAction.RETURN_TO_SETTLEMENT
    }
}
