/*
 * Records the given serial number as online in the shared core device store.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore

internal fun markConfirmedPeerOnline(context: Context, sn: String) {
    CoreDeviceOnlineStore.markDeviceOnline(context, sn)
}
