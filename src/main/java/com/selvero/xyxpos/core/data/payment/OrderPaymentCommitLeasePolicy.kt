/*
 * Gates payment commits on lease renewal, which depends on where the payment fact came from.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin

/** 远端确认的事实无需租约；其余事实必须续租并确认租约已授予。 */
internal suspend fun authorizePaymentCommitLease(
  factOrigin: OrderPaymentCommitFactOrigin,
  renewLease: suspend () -> OrderPaymentSessionAcquireResult,
) {
  // Returning here means renewLease is never invoked for remote-confirmed facts.
  if (factOrigin == OrderPaymentCommitFactOrigin.REMOTE_CONFIRMED) return
  renewLease().requireGrantedOrThrow()
}
