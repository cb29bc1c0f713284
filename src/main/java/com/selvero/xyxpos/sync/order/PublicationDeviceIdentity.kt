/*
 * Groups one device's identity values into an immutable value with structural equality; isHost may
 * be null.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncDeviceType

internal data class PublicationDeviceIdentity(
    val shopId: Long,
    val sn: String,
    val deviceType: SyncDeviceType,
    val isHost: Boolean?,
    val masterSinceMillis: Long,
    val protocolVersion: Int,
    val hmacKeyId: String
)
