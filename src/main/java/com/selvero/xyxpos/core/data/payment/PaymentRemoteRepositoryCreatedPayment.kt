/*
 * Runs the payment request and validates it against the operation. Only when validation passes are
 * the result and its attempt id written into the caller's shared references.
 */
package com.selvero.xyxpos.core.data.payment

import kotlin.jvm.internal.Ref

private suspend fun PaymentRemoteRepository.createdPaymentOnMaster(
    paymentAttemptId: String,
    requestPayment: suspend () -> RemotePaymentResult,
    paymentOperation: PaymentCreationOperation,
    backendConfirmedPayment: Ref.ObjectRef<RemotePaymentResult?>,
    backendConfirmedPaymentAttemptId: Ref.ObjectRef<String?>
): RemotePaymentResult {
    val remotePayment = requestPayment()
    validateConfirmedOrderPayment(
        paymentOperation,
        remotePayment
    )
    // Both refs stay untouched if the request or the validation throws.
    backendConfirmedPayment.element = remotePayment
    backendConfirmedPaymentAttemptId.element = paymentAttemptId
    return remotePayment
}
