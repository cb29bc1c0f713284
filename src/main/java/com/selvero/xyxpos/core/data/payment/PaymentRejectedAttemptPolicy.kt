/*
 * A creation attempt may be discarded only when its intent is canceled and its hold was released
 * because the remote request was rejected. Neither the intent nor the record may hold a remote
 * payment.
 */
package com.selvero.xyxpos.core.data.payment

fun PaymentCreationAttemptRecord.canDiscardRejectedAttempt(): Boolean =
    intent.state == PaymentCreationIntentState.CANCELED &&
        riskHoldStatus == PaymentCreationRiskHoldStatus.RELEASED &&
        riskHoldClearance?.reason == PaymentCreationRiskHoldClearReason.REMOTE_REQUEST_REJECTED &&
        intent.remotePaymentId == null &&
        remotePayment == null
