/*
 * Rejects a manually confirmed refund whose pay type does not call for manual confirmation.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.payment.PaymentManualRefundPolicy

internal fun requireOriginalMemberRefund(payment: OrderPaymentEntity, manualRefundConfirmed: Boolean) {
    // Throws with code MEMBER_REFUND_ORIGINAL_ONLY and a localized message; an unconfirmed refund
    // always passes.
    if (manualRefundConfirmed && !PaymentManualRefundPolicy.requiresManualConfirmation(payment.payType.orEmpty())) {
        throw OrderMutationRejectedException(
            "MEMBER_REFUND_ORIGINAL_ONLY",
            CoreDatabaseManager.applicationContext.getString(R.string.core_member_refund_original_only)
        )
    }
}
