/*
 * Holds the rules for matching a pending session's remote payment by id or transaction id, and for
 * deciding whether that payment can be resumed; the store's save, load and lookup paths rely on
 * them.
 */
@file:JvmName("QrisPendingSessionStoreKt")

package com.selvero.xyxpos.core.data.payment

internal fun QrisPendingSession.resolveRemotePayment(
    paymentId: Long?,
    transactionId: String?
): RemotePaymentResult? {
    return when {
        // paymentId takes precedence, and a non-positive or unequal id yields null without falling
        // back to transactionId.
        paymentId != null -> remotePayment.takeIf {
            paymentId > 0L && it.id == paymentId
        }
        // Both sides are trimmed, so a blank transactionId matches nothing.
        transactionId != null -> transactionId.trim().takeIf { it.isNotEmpty() }?.let { normalized ->
            remotePayment.takeIf { it.transactionId?.trim() == normalized }
        }
        else -> null
    }
}

internal fun QrisPendingSession.hasUsableRemotePayment(): Boolean {
    if ((remotePayment.id ?: 0L) <= 0L || remotePayment.transactionId.isNullOrBlank()) {
        return false
    }
    // transactionChannelCode is preferred, with channelTypeCode as the fallback.
    val code = PaymentChannelCode.fromValue(
        channelSnapshot.transactionChannelCode ?: channelSnapshot.channelTypeCode
    )
    // QRIS_V1 also needs a QR code, CDCP_V1 needs nothing more, and any other channel is never
    // usable.
    return when (code) {
        PaymentChannelCode.QRIS_V1 -> !remotePayment.qrCode.isNullOrBlank()
        PaymentChannelCode.CDCP_V1 -> true
        else -> false
    }
}
