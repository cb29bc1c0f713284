package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceDirectory

internal fun forgetDeviceRuntime(targetSn: String) {
    require(targetSn.isNotBlank())
    val forgetToken = ShopDataScope.captureToken()
    // Only touch the running manager when it is bound to the same shop and binding generation.
    val manager =
        OrderSyncTaskService.syncManager?.takeIf {
            OrderSyncTaskService.syncManagerShopId == forgetToken.shopId &&
                OrderSyncTaskService.syncManagerBindingGeneration == forgetToken.generation
        }
    // With no matching manager, no peer is forgotten.
    manager?.forgetPeer(targetSn)
    // Directory listeners are notified in either case.
    CoreDeviceDirectory.notifyChanged()
}
