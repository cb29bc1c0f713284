/*
 * Reads the shop's order flow settings on the IO dispatcher after checking the given scope token.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readOrderFlowSettings(token: ShopDataScopeToken): ShopOrderFlowSettings =
    withContext(Dispatchers.IO) {
        // The token check runs on the IO thread immediately before the store read.
        ShopDataScope.requireUnchanged(token)
        ShopOrderFlowSettingsStore.read()
    }
