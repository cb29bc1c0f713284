/*
 * Holds a captured coroutine context, scope token, manager and fence, and replays validate against
 * them whenever it is called.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.coroutines.CoroutineContext

internal class OrderSyncInitialize30Check2(
    private val execution: CoroutineContext,
    private val token: ShopDataScopeToken,
    private val manager: MasterSlaveSyncManager,
    private val fence: SyncLeaderFenceToken,
) : () -> Unit {
    /**
     * Throws as soon as cancellation, an unpublished binding or a leader change is detected.
     */
    override fun invoke() = validate(execution, token, manager, fence)
}
