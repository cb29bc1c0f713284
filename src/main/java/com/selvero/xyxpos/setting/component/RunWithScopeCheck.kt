/*
 * Runs action only while the shop data scope still matches origin, checking both before and after.
 */
package com.selvero.xyxpos.setting.component

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun runWithScopeCheck(origin: ShopDataScopeToken, action: suspend () -> Unit) {
    ShopDataScope.requireUnchanged(origin)
    action()
    ShopDataScope.requireUnchanged(origin)
}
