/*
 * Pairs an inbox reservation outcome with the received_at lease value, which defaults to null.
 */
package com.selvero.xyxpos.core.data.sync

data class SyncInboxLeaseReservation(
    val reservation: SyncInboxReservation,
    val leaseReceivedAtMillis: Long? = null,
)
