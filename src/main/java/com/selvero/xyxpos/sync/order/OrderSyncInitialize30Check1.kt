/*
 * Wraps validate as a no-argument function holding the coroutine context, scope token, sync
 * manager and leader fence captured earlier.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.coroutines.CoroutineContext

internal class OrderSyncInitialize30Check1(
    private val execution: CoroutineContext,
    private val token: ShopDataScopeToken,
    private val manager: MasterSlaveSyncManager,
    private val fence: SyncLeaderFenceToken,
) : () -> Unit {
    /**
     * Each call repeats every check, so the same instance can be invoked many times.
     */
    override fun invoke() = validate(execution, token, manager, fence)
}
