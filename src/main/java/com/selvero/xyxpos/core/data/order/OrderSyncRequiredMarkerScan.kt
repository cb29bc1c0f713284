/*
 * Pairs the markers found in one scan with the entries recorded as corrupt.
 */
package com.selvero.xyxpos.core.data.order

data class OrderSyncRequiredMarkerScan(
    val markers: List<OrderSyncRequiredMarker>,
    val corruptions: List<OrderSyncRequiredMarkerCorruption>,
)
