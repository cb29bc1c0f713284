/*
 * Suspend wrapper with no state that tells OrderSyncBridge inventory has changed.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge

internal class NotifyInventoryChanged {
    suspend operator fun invoke() {
        OrderSyncBridge.notifyInventoryChanged()
    }
}
