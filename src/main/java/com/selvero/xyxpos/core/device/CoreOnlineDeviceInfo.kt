/*
 * Immutable record of a device seen online in a shop, with its IP text, last-seen time in
 * milliseconds, a nullable device id and a display name defaulting to empty.
 */
package com.selvero.xyxpos.core.device

data class CoreOnlineDeviceInfo(
    val shopId: Long,
    val sn: String,
    val deviceId: Long?,
    val ipText: String,
    val lastSeenMillis: Long,
    val displayName: String = "",
)
