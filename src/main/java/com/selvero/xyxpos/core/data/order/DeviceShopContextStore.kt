package com.selvero.xyxpos.core.data.order

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 设备当前绑定店铺的读取入口：自动清台等任务据此确认自己仍属于当前店铺。
 */
internal object DeviceShopContextStore {
    /** Runs block with the shop this device is bound to now; throws when no shop is bound. */
    fun <T> withCurrentShopId(context: Context, block: (Long) -> T): T =
        block(ShopDataScope.requireCurrentShopId())

    /** Throws unless the device is still bound to the token's shop and generation. */
    fun assertSameShop(context: Context, token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
    }
}
