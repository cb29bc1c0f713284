/*
 * Reads the stored shop order flow settings, calling ShopDataScope.requireUnchanged on the
 * caller's token first so the read follows that scope check.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore

internal suspend fun readOrderFlowSettings(token: ShopDataScopeToken): ShopOrderFlowSettings {
    ShopDataScope.requireUnchanged(token)
    return ShopOrderFlowSettingsStore.read()
}
