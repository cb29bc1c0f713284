/*
 * Every device type except AD_DISPLAY and DINING_QUEUE may receive from the master; those two map
 * to false.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncDeviceType

object OrderSyncTargetPolicy {
    fun canReceiveFromMaster(deviceType: SyncDeviceType): Boolean {
        return deviceType
            .takeUnless {
                it == SyncDeviceType.AD_DISPLAY ||
                    it == SyncDeviceType.DINING_QUEUE
            }
            ?.let { true }
            ?: false
    }
}
