/*
 * Builds a backend acknowledgement for a voided order, and later matches a stored one to read its
 * confirmation time. Both functions treat a null revision as 0, so the stored revision and the
 * lookup revision agree.
 */
package com.selvero.xyxpos.core.data.order

fun voidBackendAcknowledgement(
    shopId: Long,
    orderId: Long,
    revision: Int?,
    reported: Boolean?,
    confirmedAtMillis: Long
): OrderBackendAcknowledgementEntity? {
    require(shopId > 0 && orderId > 0)
    // No acknowledgement is built unless the void was reported and the confirmation time is
    // positive; a null reported flag counts as not reported.
    if (reported != true || confirmedAtMillis <= 0L) return null
    val ackRevision = revision ?: 0
    require(ackRevision >= 0)
    return OrderBackendAcknowledgementEntity(
        deptId = shopId,
        orderId = orderId,
        revision = ackRevision.toLong(),
        confirmedAtMillis = confirmedAtMillis
    )
}

/** Returns the confirmation time of a stored acknowledgement that matches the given shop, order and revision. */
fun confirmedVoidDeletionTime(
    shopId: Long,
    orderId: Long,
    revision: Int?,
    acknowledgement: OrderBackendAcknowledgementEntity?
): Long? = acknowledgement
    ?.takeIf { ack ->
        ack.deptId == shopId &&
            ack.orderId == orderId &&
            ack.revision == (revision ?: 0).toLong() &&
            ack.confirmedAtMillis > 0L
    }
    ?.confirmedAtMillis
