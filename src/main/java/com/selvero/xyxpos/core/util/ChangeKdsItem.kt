/*
 * Applies a kitchen display mutation through KdsStateStore against the shared core database,
 * scoped to the shop active at call time.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.KdsDishAdvanceResult
import com.selvero.xyxpos.core.data.order.KdsMutationInput
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope

suspend fun changeKdsItem(input: KdsMutationInput): KdsDishAdvanceResult {
    // The token is captured once on entry, so the change stays tied to that shop.
    val capturedScopeToken = ShopDataScope.captureToken()
    return KdsStateStore.change(
        db = CoreDatabaseManager.database,
        input = input,
        token = capturedScopeToken
    )
}
