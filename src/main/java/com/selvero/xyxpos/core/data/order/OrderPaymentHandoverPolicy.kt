package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus

internal fun resolveOrderPaymentHandoverId(
    existingPaymentPresent: Boolean,
    existingPayStatus: String?,
    incomingPayStatus: String?,
    existingHandoverId: Long?,
    incomingHandoverId: Long?,
): Long? {
    val existingStatus = PayStatus.fromValue(existingPayStatus)
    val incomingStatus = PayStatus.fromValue(incomingPayStatus)

    // A paid or refunded update to an existing payment keeps a handover only if the stored status already matches.
    if (existingPaymentPresent) {
        // A cancel, unpaid or null incoming status skips this check and keeps whichever handover
        // is available.
        when (incomingStatus) {
            PayStatus.PAID -> {
                if (existingStatus != PayStatus.PAID) return null
            }
            PayStatus.REFUND -> {
                if (existingStatus != PayStatus.REFUND) return null
            }
            PayStatus.CANCEL,
            PayStatus.UNPAID,
            null -> Unit
        }
    }

    // A stored handover always wins, and the incoming one only fills a gap, such as a new payment.
    return existingHandoverId ?: incomingHandoverId
}
