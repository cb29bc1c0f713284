/*
 * Maps a peer to a business endpoint. A DINING_QUEUE device always wins, then a name declared in
 * the peer's extras, then the plain device-type mapping.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeer

/**
 * SUB_DEVICE 映射为 KDS；H5 只能通过 peer extras 中声明的业务端点得到。
 */
internal fun SyncDeviceType.toBusinessEndpoint(): BusinessMessageEndpoint = when (this) {
    SyncDeviceType.POS -> BusinessMessageEndpoint.POS
    SyncDeviceType.SUB_DEVICE -> BusinessMessageEndpoint.KDS
    SyncDeviceType.WAITER -> BusinessMessageEndpoint.WAITER
    SyncDeviceType.SELF_ORDER -> BusinessMessageEndpoint.SELF_ORDER
    SyncDeviceType.AD_DISPLAY -> BusinessMessageEndpoint.AD_DISPLAY
    SyncDeviceType.DINING_QUEUE -> BusinessMessageEndpoint.DINING_QUEUE
}

internal fun SyncPeer.resolveBusinessEndpoint(): BusinessMessageEndpoint {
    if (profile.deviceType == SyncDeviceType.DINING_QUEUE) {
        return BusinessMessageEndpoint.DINING_QUEUE
    }
    // Only the first present key is used. If businessEndpoint holds "foo", a valid endpoint or
    // deviceRole value is never read, and the device type decides.
    val declared = location.extras["businessEndpoint"]
        ?: location.extras["endpoint"]
        ?: location.extras["deviceRole"]
    declared?.let { value ->
        BusinessMessageEndpoint.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }?.let {
            return it
        }
    }
    return profile.deviceType.toBusinessEndpoint()
}
