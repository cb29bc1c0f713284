/*
 * Combines the shop binding generation and staff login session into pairs and hands each to the
 * session collector with its scope and saved state; after both emit, a change in either re-runs
 * it.
 */
package com.selvero.xyxpos.pos.diningqueue

import android.os.Bundle
import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine

internal suspend fun DiningQueueActivity.collectDiningQueueState(scope: CoroutineScope, savedInstanceState: Bundle?) {
    combine(
        ShopDataScope.bindingGenerationState,
        PosStaffSession.loginSessionState,
    ) { generation, session -> generation to session }.collectIsolated { sessionState ->
        collectDiningQueueSession(scope, savedInstanceState, sessionState)
    }
}
