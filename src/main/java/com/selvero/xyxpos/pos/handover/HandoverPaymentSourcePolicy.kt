/*
 * Sorts handover payments by channel, picks which timestamp to show for a payment event, and
 * decides whether a cashier payment belongs to the shift's staff member.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource

fun resolveHandoverPaymentSource(
    paymentSource: String?,
    orderSource: String?,
): HandoverPaymentSource = when {
    paymentSource == PaymentRequestSource.POS.value -> HandoverPaymentSource.CASHIER
    paymentSource == PaymentRequestSource.H5.value -> HandoverPaymentSource.SCAN
    paymentSource == PaymentRequestSource.SELF.value -> HandoverPaymentSource.KIOSK
    else -> when (ShopScanConfigSource.fromValue(orderSource)) {
        ShopScanConfigSource.SCAN -> HandoverPaymentSource.SCAN
        ShopScanConfigSource.SELF -> HandoverPaymentSource.KIOSK
        else -> HandoverPaymentSource.CASHIER
    }
}

fun resolveHandoverPaymentEventTimeText(
    payTime: String?,
    createTime: String?,
    updateTime: String?,
    payStatus: String? = null,
): String? = if (payStatus.equals("REFUND", ignoreCase = true)) {
    // Refunds put the update time first; null or blank entries are skipped, so all-blank input
    // gives null.
    sequenceOf(updateTime, payTime, createTime)
} else {
    sequenceOf(payTime, createTime, updateTime)
}.firstOrNull { !it.isNullOrBlank() }

/**
 * A shift staff id of zero or below never owns a payment, and a null collector id never matches.
 */
fun isCashierPaymentOwnedByShift(
    shiftStaffId: Long,
    collectionStaffId: Long?,
): Boolean = shiftStaffId > 0L && collectionStaffId == shiftStaffId

fun isCashierPaymentEventOwnedByShift(
    shiftStaffId: Long,
    collectionStaffId: Long?,
    refundStaffId: Long?,
    refund: Boolean,
): Boolean = isCashierPaymentOwnedByShift(
    shiftStaffId = shiftStaffId,
    collectionStaffId = if (refund) refundStaffId else collectionStaffId,
)
