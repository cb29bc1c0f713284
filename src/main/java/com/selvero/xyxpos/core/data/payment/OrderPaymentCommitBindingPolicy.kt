/*
 * Decides whether a payment commit may proceed against the current mutation barrier projection.
 * The input must match the barrier's order, holder, session, frozen order and every amount field
 * exactly. The fact origin then selects either the lease rule or the risk-binding rule.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.order.OrderPaymentCreationRiskBinding

/** 缺少创建态风险或重复意图绑定时拒绝落账。 */
internal object OrderPaymentCommitBindingPolicy {
  /**
   * Reports any mismatch as false rather than throwing. A blank sourceSn fails before any field is
   * compared.
   */
  fun matches(
    projection: OrderPaymentMutationBarrierProjection,
    sourceSn: String,
    input: OrderPaymentCommitInput,
    nowMillis: Long,
  ): Boolean {
    val request = input.paymentRequest
    return sourceSn.isNotBlank() &&
      projection.orderId == input.payment.orderId &&
      projection.holderSn == sourceSn &&
      projection.sessionId == input.sessionId &&
      projection.frozenOrder == request.frozenOrder &&
      projection.requestedAmount == request.requestedAmount &&
      projection.amountMode == request.amountMode &&
      projection.currencyScale == request.currencyScale &&
      projection.currencyCalculation == request.currencyCalculation &&
      projection.requestedMinorUnit == request.requestedMinorUnit &&
      projection.remainingMinorUnit == request.remainingMinorUnit &&
      if (input.factOrigin == OrderPaymentCommitFactOrigin.OFFLINE_CONFIRMED) {
        // Offline-confirmed facts need no active risk hold and a lease expiring strictly after
        // nowMillis. A null expiry, or one equal to now, fails.
        projection.riskHoldActive.not() &&
          projection.leaseExpiresAtMillis.let { expiresAt ->
            expiresAt != null && expiresAt > nowMillis
          }
      } else {
        // Other origins pass when no risk hold is active. Under a hold, the binding must match the
        // hold's client request ID and fingerprint, and the hold's remote payment ID must be unset
        // or equal the payment's ID.
        !projection.riskHoldActive ||
          (
            input.creationRiskBinding != null &&
              (projection.riskRemotePaymentId == null || projection.riskRemotePaymentId == input.payment.paymentId) &&
              projection.riskClientRequestId == input.creationRiskBinding?.clientRequestId &&
              projection.riskRequestFingerprint == input.creationRiskBinding?.requestFingerprint
          )
      }
  }
}
