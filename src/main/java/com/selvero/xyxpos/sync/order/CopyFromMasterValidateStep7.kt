/*
 * Invoking this function object calls OrderSyncTaskService.validateMaster with the request context
 * and bootstrap source authority captured at construction.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.recovery.BootstrapSourceAuthority

private class CopyFromMasterValidateStep5(
    private val request: DeviceControlRequestContext,
    private val authority: BootstrapSourceAuthority
) : () -> Unit {
    override fun invoke() = OrderSyncTaskService.validateMaster(request, authority)
}
