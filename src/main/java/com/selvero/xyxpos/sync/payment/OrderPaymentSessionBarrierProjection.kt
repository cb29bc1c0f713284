/*
 * Maps a lease state onto the mutation barrier projection, which the commit binding check passes
 * to its policy. Holder and session come from the risk hold when one exists and only otherwise
 * from the lease, so a hold keeps its owner visible after its lease is gone. Request-derived
 * fields are null when no payment request is stored.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierProjection

internal fun OrderPaymentSessionLeaseState.toMutationBarrierProjection(): OrderPaymentMutationBarrierProjection =
    OrderPaymentMutationBarrierProjection(
        shopId = shopId,
        orderId = orderId,
        stateVersion = version,
        holderSn = riskHold?.holderSn ?: lease?.holderSn,
        sessionId = riskHold?.sessionId ?: lease?.sessionId,
        leaseExpiresAtMillis = lease?.expiresAtMillis,
        frozenOrder = paymentRequest?.frozenOrder,
        riskHoldActive = riskHold != null,
        riskRequestFingerprint = riskHold?.requestFingerprint,
        riskClientRequestId = riskHold?.clientRequestId,
        requestedAmount = paymentRequest?.requestedAmount,
        amountMode = paymentRequest?.amountMode,
        currencyScale = paymentRequest?.currencyScale,
        currencyCalculation = paymentRequest?.currencyCalculation,
        requestedMinorUnit = paymentRequest?.requestedMinorUnit,
        remainingMinorUnit = paymentRequest?.remainingMinorUnit,
        riskRemotePaymentId = riskHold?.remotePaymentId
    )
