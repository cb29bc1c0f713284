package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierProjection

/**
 * Holder and session come from the risk hold first and fall back to the lease. A held order still
 * shows its holder when there is no lease. Expiry only ever comes from the lease, and riskHeld is
 * true exactly when a risk hold exists.
 */
internal fun OrderPaymentSessionLeaseState.toMutationBarrierProjection(): OrderPaymentMutationBarrierProjection =
    OrderPaymentMutationBarrierProjection(
        shopId = shopId,
        orderId = orderId,
        version = version,
        holderSn = riskHold?.holderSn ?: lease?.holderSn,
        sessionId = riskHold?.sessionId ?: lease?.sessionId,
        expiresAtMillis = lease?.expiresAtMillis,
        frozenOrder = paymentRequest?.frozenOrder,
        riskHeld = riskHold != null,
        riskHoldFingerprint = riskHold?.requestFingerprint,
        riskHoldClientRequestId = riskHold?.clientRequestId,
        requestedAmount = paymentRequest?.requestedAmount,
        requestedAmountMode = paymentRequest?.amountMode,
        requestedCurrencyScale = paymentRequest?.currencyScale,
        requestedCurrencyCalculation = paymentRequest?.currencyCalculation,
        requestedMinorUnit = paymentRequest?.requestedMinorUnit,
        remainingMinorUnit = paymentRequest?.remainingMinorUnit,
        remotePaymentId = riskHold?.remotePaymentId
    )
