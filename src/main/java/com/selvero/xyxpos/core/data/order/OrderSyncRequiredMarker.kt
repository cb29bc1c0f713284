/*
 * Links an order and shop to a revision, and derives the store key and the revision's string
 * value.
 */
package com.selvero.xyxpos.core.data.order

data class OrderSyncRequiredMarker(
    val orderId: Long,
    val shopId: Long,
    val revision: Int,
) {
    val key: String
        get() = OrderSyncRequiredMarkerStore.markerKey(shopId, orderId)

    val value: String
        get() = revision.toString()
}
