/*
 * Extra shop-scoped cleanup: capture yields a string, which clear later receives as frozen.
 */
package com.selvero.xyxpos.core.data.reset

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

interface BusinessDataResetLocalExtensionCleaner {
    suspend fun capture(token: ShopDataScopeToken): String
    suspend fun clear(token: ShopDataScopeToken, frozen: String): Boolean
}
