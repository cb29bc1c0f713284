/*
 * Compares two device lists position by position on shop, sn, id, IP text and display name. Two
 * lists holding the same devices in a different order therefore count as different.
 */
package com.selvero.xyxpos.core.device

internal fun List<CoreOnlineDeviceInfo>.hasSameStableDeviceIdentity(
    other: List<CoreOnlineDeviceInfo>
): Boolean = size == other.size && indices.all { index ->
    val current = this[index]
    val stored = other[index]
    current.shopId == stored.shopId &&
            current.sn == stored.sn &&
            current.deviceId == stored.deviceId &&
            current.sn == stored.sn &&
            current.ipText == stored.ipText &&
            current.displayName == stored.displayName
}
