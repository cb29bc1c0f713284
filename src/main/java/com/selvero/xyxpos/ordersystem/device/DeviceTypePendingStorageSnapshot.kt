/*
 * Pairs a stored body string with a separate corrupt-bodies string as one immutable value.
 */
package com.selvero.xyxpos.ordersystem.device

internal data class DeviceTypePendingStorageSnapshot(
    val body: String,
    val corruptBodies: String,
)
