/*
 * Grants or denies a pickup operation for a sync device type: POS gets the full operation set, ad
 * displays may only read, and types not listed are refused.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.sync.model.SyncDeviceType

object PickupAccessPolicy {
    fun allows(device: SyncDeviceType, operation: String, action: PickupAction?): Boolean {
        return when (device) {
            SyncDeviceType.POS -> operation in setOf(
                "read", "command", "screens", "rules", "autoRule",
            )

            SyncDeviceType.AD_DISPLAY -> operation == "read"
            // A null action or any other action makes "command" fail for a sub-device.
            SyncDeviceType.SUB_DEVICE -> operation in setOf(
                "read", "screens", "rules", "autoRule",
            ) || operation == "command" && action in setOf(
                PickupAction.CALL, PickupAction.COLLECT, PickupAction.UNDO_COLLECT,
            )

            else -> false
        }
    }
}
