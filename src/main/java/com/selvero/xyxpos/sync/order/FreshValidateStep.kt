/*
 * A () -> Unit that calls OrderSyncTaskService.validateMaster with its stored request context and
 * bootstrap source authority every time it is invoked.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.recovery.BootstrapSourceAuthority

private class CopyFromMasterValidateStep8Nested(
    private val request: DeviceControlRequestContext,
    private val authority: BootstrapSourceAuthority
) : () -> Unit {
    override fun invoke() = OrderSyncTaskService.validateMaster(request, authority)
}
