/*
 * Encodes and recognises string markers in a print payload, so an order print can be limited to
 * one detail batch or flagged as a self-reception payment.
 */
package com.selvero.xyxpos.core.print.request

object OrderPrintPayload {
    const val SELF_RECEPTION_PAYMENT: String = "__self_reception_payment__"
    private const val DETAIL_ID_PREFIX: String = "__order_detail_id__:"

    fun isOrderPayload(payload: Any?): Boolean =
        isDetailFilter(payload) || payload == SELF_RECEPTION_PAYMENT || SelfPaidBillPrintPayload.isPayload(payload)

    /**
     * Null or non-positive ids yield null. An id of 42 becomes the prefix followed by "42".
     */
    fun forDetail(detailId: Long?): String? =
        detailId?.takeIf { it > 0L }?.let { DETAIL_ID_PREFIX + it }

    fun isDetailFilter(payload: Any?): Boolean =
        payload is String && payload.startsWith(DETAIL_ID_PREFIX)

    /**
     * Returns null for text without the prefix, a non-numeric suffix, or a non-positive id.
     */
    fun detailId(payload: Any?): Long? =
        (payload as? String)
            ?.takeIf { it.startsWith(DETAIL_ID_PREFIX) }
            ?.removePrefix(DETAIL_ID_PREFIX)
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
}
