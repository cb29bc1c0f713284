/*
 * Reads the locally assigned device type through ActivationRepository, and the result may be null.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.sync.model.SyncDeviceType

private suspend fun ActivationActivity.loadLocalDeviceType(): SyncDeviceType? {
    return ActivationRepository.loadLocalAssignedDeviceType(context = this)
}
