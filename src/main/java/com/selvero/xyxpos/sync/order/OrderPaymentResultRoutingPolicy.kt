/*
 * Hands a non-null pending session to completePending; when the session is null it calls
 * requestSnapshot instead.
 */
package com.selvero.xyxpos.sync.order

object OrderPaymentResultRoutingPolicy {

    suspend fun <T> handle(
        pendingSession: T?,
        completePending: suspend (T) -> Unit,
        requestSnapshot: suspend () -> Unit,
    ) {
        if (pendingSession == null) {
            requestSnapshot()
            return
        }
        completePending(pendingSession)
    }
}
