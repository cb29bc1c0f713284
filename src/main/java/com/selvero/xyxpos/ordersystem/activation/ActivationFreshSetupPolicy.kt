/*
 * Decides whether activation must start from a fresh setup, and whether an interrupted shop rebind
 * may resume. Resuming requires pending cleanup, both records bound, equal positive ids, and equal
 * non-blank serials after trimming.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo

internal object ActivationFreshSetupPolicy {
    fun requiresFreshSetup(
        hadLocalActivationOnEntry: Boolean
    ): Boolean = !hadLocalActivationOnEntry

    fun canResumeShopRebind(
        localBinding: DeviceRemoteInfo?,
        remoteBinding: DeviceRemoteInfo,
        hasPendingCleanup: Boolean
    ): Boolean {
        // A missing local record, local id or remote id returns false before any comparison is
        // made.
        val local = localBinding ?: return false
        val localShopId = local.id ?: return false
        val remoteShopId = remoteBinding.id ?: return false
        return hasPendingCleanup &&
            local.bind == true &&
            remoteBinding.bind == true &&
            localShopId > 0L &&
            localShopId == remoteShopId &&
            local.sn.isNotBlank() &&
            local.sn.trim() == remoteBinding.sn.trim()
    }
}
